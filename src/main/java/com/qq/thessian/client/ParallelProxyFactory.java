package com.qq.thessian.client;

import com.qq.thessian.io.HessianRemoteObject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

public class ParallelProxyFactory extends HessianProxyFactory {
	private int _connectTimeout;
	private ClientLogger _logger;

	public ParallelProxyFactory() {
		super();
		initLogger(null);
	}

	public ParallelProxyFactory(String logger) {
		super();
		// An empty name is treated like null.
		if (logger == null || logger.length() == 0) {
			initLogger(null);
		} else {
			initLogger(new ClientLoggerImpl(logger));
		}
	}

	public ParallelProxyFactory(ClientLogger logger) {
		super();
		initLogger(logger);
	}

	private void initLogger(ClientLogger logger) {
		// A null logger becomes a no-op logger, so log never needs a null check.
		if (logger == null) {
			_logger = new NoPrintLoggerImpl("");
		} else {
			_logger = logger;
		}
	}

	void log(String host, String functionName, Object args[], int retCode,
			long timeCost, String errorMsg, String serviceUrl) {
		_logger.addLog(host, functionName, args, retCode, timeCost, errorMsg,
				serviceUrl);
	}

	/**
	 * Create a new proxy with the URL.
	 * 
	 * @param api
	 *            the interface the proxy class needs to implement
	 * @param urlName
	 *            the URL where the client object is located.
	 * @param loader
	 *            the ClassLoader to be used to create the proxy.
	 * 
	 * @return a proxy to the object with the specified interface.
	 */
	public Object create(Class api, String urlName, ClassLoader loader)
			throws MalformedURLException {
		if (api == null)
			throw new NullPointerException(
					"api must not be null for ParallelProxyFactory.create()");

		InvocationHandler handler = null;

		// A jms: URL gets a JMS handler. If that handler cannot be created, the failure is logged
		// and thrown as a HessianRuntimeException.
		if (urlName.startsWith("jms:")) {
			String jndiName = urlName.substring("jms:".length());

			try {
				handler = new HessianJMSProxy(this, jndiName,
						_connectionFactoryName);
			} catch (Exception e) {
				log.info("Unable to create JMS proxy: " + e);

				throw new HessianRuntimeException(e);
			}
		} else {
			URL url = new URL(urlName);
			handler = new ParallelProxy(this, url);
		}

		// Every proxy also implements Parallelable, so callers can cast it to fetch pending
		// futures.
		return Proxy.newProxyInstance(loader, new Class[] { api,
				HessianRemoteObject.class, Parallelable.class }, handler);
	}

	/**
	 * Only this field reaches getConnection, and it stays 0 until it is set.
	 */
	public void setConnectTimeout(int timeout) {
		_connectTimeout = timeout;
	}

	/**
	 * Creates an unpooled connection.
	 */
	protected ParallelConnection getConnection(URL url) throws IOException {
		ParallelConnection conn = new ParallelConnection(url);

		conn.setConnectTimeout(_connectTimeout);

		// The read timeout is narrowed to int, so values above Integer.MAX_VALUE wrap.
		conn.setReadTimeout((int) getReadTimeout());

		conn.setRequestProperty("Content-Type", "x-application/hessian");

		return conn;
	}
}
