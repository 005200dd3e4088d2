package com.ls.athena.core.monitor;

import com.ls.athena.core.MessageContext;

/**
 * Stand-in for the host framework's message context that knows its direction: 0 down to the
 * terminal, any other value up from it.
 */
public class DirectMessageContext extends MessageContext {

	private final int direction;

	public DirectMessageContext(Object content, int direction) {
		super(content);
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}
}
