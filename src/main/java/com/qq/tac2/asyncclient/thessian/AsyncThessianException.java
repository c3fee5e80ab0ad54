/*
 * Exception type for failures in the asynchronous Hessian client, such as encoding errors, missing
 * sessions and decode failures, optionally wrapping a root cause.
 */
package com.qq.tac2.asyncclient.thessian;

import com.qq.tac2.jdt.share.AsyncClientException;

/**
 * 接口层异常
 */
public class AsyncThessianException extends AsyncClientException {

	private static final long serialVersionUID = 7572624478154505143L;

	public AsyncThessianException() {
		super();
	}

	public AsyncThessianException(String message) {
		super(message);
	}

	public AsyncThessianException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public AsyncThessianException(Throwable rootCause) {
		super(rootCause);
	}
}
