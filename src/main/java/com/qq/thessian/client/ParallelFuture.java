/*
 * Holds the pending reply of one call that ParallelProxy has already sent, and reads that reply on
 * demand. The proxy writes the request and hands over the open connection. get checks the HTTP
 * status, decodes the reply into the method's return type, logs the call and its timings through
 * the factory, and disconnects. Void methods need no reply, so they are marked done and
 * disconnected at construction, and get then returns null for them.
 */
package com.qq.thessian.client;

import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.HessianProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.UnknownServiceException;

public class ParallelFuture {
	private ParallelProxyFactory factory;
	private Method method;
	private InputStream in;
	private ParallelConnection conn;
	private Object value = null;
	private boolean done = false;
	private HessianRuntimeException failure;
	private ParallelProfiling prof;
	private Object[] args;

	public ParallelFuture(ParallelProxyFactory factory, Method method,
			ParallelConnection conn, ParallelProfiling prof, Object[] args) {
		this.factory = factory;
		this.method = method;
		this.conn = conn;
		this.prof = prof;
		this.args = args;
		done();
	}

	private void done() {
		if (method.getReturnType() == void.class) {
			done = true;
			try {
				this.conn.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T get() throws IOException {
		// The result, or the failure to read it, is cached, so repeat calls give it again without
		// touching the connection.
		if (done) {
			if (failure != null)
				throw failure;
			return (T) value;
		}
		if (conn == null)
			throw new IllegalArgumentException();

		// Marks when reading starts, so the logged read time is finish minus this.
		prof.get();

		int status = ClientLogger.STAUS_SUCCESS;

		try {
			int code = conn.getResponseCode();

			// For a non-200 status the whole body is read as characters into the exception text,
			// for example "500:" followed by the server's message.
			if (code != 200) {
				StringBuilder buffer = new StringBuilder();
				int ch;
				in = conn.getInputStream();
				if (in != null) {
					while ((ch = in.read()) >= 0) {
						buffer.append((char) ch);
					}
					in.close();
					in = null;
				}
				throw new HessianProtocolException(code + ":"
						+ buffer.toString());
			}
		} catch (Exception e) {
			// This path logs status 906 and rethrows without setting done or failure, so nothing
			// is cached for it.
			status = ClientLogger.STAUS_READ_ERROR;
			factory.log(conn.getHost(), method.getName(), args, status,
					prof.finish(), prof.toString(), "");
			conn.disconnect();
			throw new HessianRuntimeException(e);
		}

		try {
			in = conn.getInputStream();
			AbstractHessianInput hin = factory.getHessianInput(in);
			hin.startReply();

			value = hin.readObject(method.getReturnType());

			// A stream result is refused because the finally block below disconnects before the
			// caller could read it.
			if (value instanceof InputStream) {
				in.close();
				in = null;
				throw new UnknownServiceException(
						"doesn't support stream result");
			}
			hin.completeReply();
		} catch (Throwable ex) {
			status = ClientLogger.STAUS_HESSIAN_RUNTIME_EXCEPTION;
			failure = new HessianRuntimeException(ex);
			throw failure;
		} finally {
			// Logs and disconnects on both success and failure; a later get throws the same
			// failure again.
			factory.log(conn.getHost(), method.getName(), args, status,
					prof.finish(), prof.toString(), "");
			done = true;
			conn.disconnect();
		}

		return (T) value;
	}
}
