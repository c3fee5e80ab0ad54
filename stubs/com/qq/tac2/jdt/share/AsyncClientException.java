package com.qq.tac2.jdt.share;

/**
 * Stand-in for the async container runtime's unchecked exception of an async call.
 */
public class AsyncClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AsyncClientException() {
		super();
	}

	public AsyncClientException(String message) {
		super(message);
	}

	public AsyncClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public AsyncClientException(Throwable cause) {
		super(cause);
	}
}
