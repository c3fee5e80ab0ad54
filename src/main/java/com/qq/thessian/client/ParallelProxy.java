/*
 * Turns each interface call into a request that does not wait for its reply. invoke writes the
 * call over a new connection, wraps that connection in a ParallelFuture, queues it on this proxy
 * and returns null at once. Callers then take futures with getCallbackFuture, oldest first, and
 * read each result with get. equals, hashCode, toString and the Hessian metadata methods are
 * answered locally, and the counter methods always return -1.
 */
package com.qq.thessian.client;

import com.qq.thessian.io.AbstractHessianOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParallelProxy extends HessianProxy {
	/**
	 * Caches each method's wire name; every access is synchronized because WeakHashMap is not
	 * thread-safe.
	 */
	private WeakHashMap<Method, String> _mangleMap = new WeakHashMap<Method, String>();
	private ConcurrentLinkedQueue<ParallelFuture> futures = new ConcurrentLinkedQueue<ParallelFuture>();

	private ParallelProxyFactory _factory;
	private URL _url;

	public ParallelProxy(ParallelProxyFactory factory, URL url) {
		super(factory, url);
		_factory = factory;
		_url = url;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String mangleName;

		synchronized (_mangleMap) {
			mangleName = _mangleMap.get(method);
		}

		// Locally answered methods return before the cache is filled, so they take this branch on
		// every call.
		if (mangleName == null) {
			String methodName = method.getName();
			Class<?>[] params = method.getParameterTypes();

			if (methodName.equals("equals") && params.length == 1
					&& params[0].equals(Object.class)) {
				Object arg0 = args[0];

				if (arg0 == null || !Proxy.isProxyClass(arg0.getClass())
						|| !(Proxy.getInvocationHandler(arg0) instanceof ParallelProxy))
					return Boolean.FALSE;
				else {
					ParallelProxy handler = (ParallelProxy) Proxy
							.getInvocationHandler(arg0);

					// Two proxies are equal when both use a ParallelProxy handler with the same
					// URL.
					return _url.equals(handler._url);
				}
			} else if (methodName.equals("hashCode") && params.length == 0)
				return _url.hashCode();
			else if (methodName.equals("getCallbackFuture") && params.length == 0) {
				// Returns the oldest queued future of this proxy, or null when the queue is empty.
				return futures.poll();
			}

			else if (methodName.equals("getHessianType"))
				return proxy.getClass().getInterfaces()[0].getName();

			else if (methodName.equals("getHessianURL"))
				return _url.toString();

			else if (methodName.equals("getHessianSuccCount"))
				return -1;

			else if (methodName.equals("getHessianTotalCount"))
				return -1;

			else if (methodName.equals("getHessianContinuousFailCount"))
				return -1;

			else if (methodName.equals("getHessianTimeoutCount"))
				return -1;

			else if (methodName.equals("getHessianContinuousTimeoutCount"))
				return -1;

			else if (methodName.equals("getHessianLastResetTime"))
				return -1;

			else if (methodName.equals("resetHessianCounters"))
				return null;

			else if (methodName.equals("toString") && params.length == 0)
				return "HessianProxy[" + _url + "]";

			// With overloading enabled the wire name comes from mangleName so that overloaded
			// methods can be told apart; otherwise the bare method name is sent.
			if (!this._factory.isOverloadEnabled())
				mangleName = method.getName();
			else
				mangleName = mangleName(method);

			synchronized (this._mangleMap) {
				this._mangleMap.put(method, mangleName);
			}
		}

		ParallelConnection conn = null;
		ParallelProfiling prof = new ParallelProfiling();

		try {
			// Connection
			conn = _factory.getConnection(_url);

			// send request
			// hessian call

			OutputStream os = null;

			try {
				os = conn.getOutputStream();
			} catch (Exception e) {
				conn.disconnect();
				throw new HessianRuntimeException("", e);
			}

			try {
				AbstractHessianOutput out = _factory.getHessianOutput(os);

				out.call(mangleName, args);
				out.flush();
			} catch (IOException e) {
				conn.disconnect();
				throw e;
			} catch (RuntimeException e) {
				conn.disconnect();
				throw e;
			} finally {
				// send is called whether or not writing the call succeeded.
				conn.send();
			}

		} catch (IOException e) {
			// Clearing conn stops the finally block from queuing a future for a failed request.
			conn = null;
			throw new HessianRuntimeException(e);
		} catch (RuntimeException e) {
			conn = null;
			throw e;
		} finally {
			prof.call();
			// A future is queued only when the request was sent without an exception.
			if (conn != null) {
				ParallelFuture f = new ParallelFuture(_factory, method, conn,
						prof, args);
				futures.add(f);
			}
		}

		// The caller gets the actual result only through the queued future's get.
		return null;
	}

}
