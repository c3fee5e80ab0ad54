package com.qq.httpclient.client;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HTTP client library's exchange: Jetty 6's ContentExchange, with the attributes
 * by which each exchange carries its caller's state to the callbacks.
 */
public class ContentExchange extends org.mortbay.jetty.client.ContentExchange {
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public ContentExchange() {
		super(true);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
