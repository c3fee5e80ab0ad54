package com.qq.thessian.server.asynctcp;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.io.AbstractHessianOutput;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A service that answers the TCP requests of its name asynchronously.
 */
public interface AsyncHessianProcess {

	/**
	 * Runs the call in is into os, or goes on with it when box holds its saved state; true while
	 * the call is suspended, to be run again with the same box, is and os once resumed.
	 */
	public boolean handlerRequest(AsyncClientInfoBox box, HessianRequest request, String remoteAddress,
			InputStream is, OutputStream os) throws Throwable;

	public AbstractHessianOutput handlerFault(InputStream is, OutputStream os, Throwable ex) throws Throwable;
}
