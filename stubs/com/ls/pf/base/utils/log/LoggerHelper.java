package com.ls.pf.base.utils.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logger factory: hands on to SLF4J, so each line shows its log's name.
 */
public class LoggerHelper {

	public static ILogger getLogger(String name) {
		final Logger logger = LoggerFactory.getLogger(name);
		return new ILogger() {
			public void info(String msg) {
				logger.info(msg);
			}

			public boolean isInfoEnabled() {
				return logger.isInfoEnabled();
			}
		};
	}

	public static ILogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}
}
