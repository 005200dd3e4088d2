package com.ls.athena.core;

/**
 * Stand-in for the host framework's message context: it holds one frame as the host got it.
 */
public class MessageContext {

	private final Object content;

	public MessageContext(Object content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}
}
