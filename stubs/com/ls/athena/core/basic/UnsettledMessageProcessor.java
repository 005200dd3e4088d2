package com.ls.athena.core.basic;

import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the host framework's base of processors: the host hands each frame to
 * canProcess, and a processor that fails on one frame stays for the next.
 */
public abstract class UnsettledMessageProcessor {

	public boolean canProcess(MessageContext context) {
		try {
			return doCanProcess(context);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected abstract boolean doCanProcess(MessageContext context) throws Exception;
}
