package com.ls.pf.base.utils.log;

/**
 * Stand-in for the maker's logger interface.
 */
public interface ILogger {

	void info(String msg);

	boolean isInfoEnabled();
}
