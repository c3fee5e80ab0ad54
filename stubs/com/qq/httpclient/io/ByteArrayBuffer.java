package com.qq.httpclient.io;

/**
 * Stand-in for the HTTP client library's buffer: Jetty 6's ByteArrayBuffer.
 */
public class ByteArrayBuffer extends org.mortbay.io.ByteArrayBuffer {
	public ByteArrayBuffer(byte[] bytes) {
		super(bytes);
	}
}
