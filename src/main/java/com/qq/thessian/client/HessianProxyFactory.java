/*
 * Hands out the shared pieces that client proxies use: one SerializerFactory, created on first use
 * and set on every Hessian input and output built here, and a remote resolver built with this
 * factory. create chooses the invocation handler by the URL prefix and wraps it in a JDK dynamic
 * proxy, so every call on the returned object goes through that handler. The timeouts and the
 * connection factory name must be set before the proxies that depend on them are created or
 * opened.
 */
package com.qq.thessian.client;

import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.io.HessianInput;
import com.qq.thessian.io.HessianOutput;
import com.qq.thessian.io.HessianRemoteObject;
import com.qq.thessian.io.HessianRemoteResolver;
import com.qq.thessian.io.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

/**
 * Creates client proxies for Hessian services: an http URL gives a HessianProxy, a jms: URL a
 * HessianJMSProxy that looks up the connection factory under _connectionFactoryName. The connect
 * and read timeouts (ms, 0 for none) apply to every connection it opens.
 */
public class HessianProxyFactory {
	protected static Logger log = Logger.getLogger(HessianProxyFactory.class.getName());

	private SerializerFactory _serializerFactory;
	/**
	 * Built once with this factory and set on each input that getHessianInput returns.
	 */
	private HessianRemoteResolver _resolver = new HessianProxyResolver(this);

	private boolean _isOverloadEnabled = false;
	/**
	 * Final and true, so chunked posting cannot be switched off.
	 */
	private final boolean _isChunkedPost = true;

	/**
	 * -1 means no timeout: openConnection only applies values above 0, leaving the URLConnection
	 * default otherwise.
	 */
	private long _readTimeout = -1;
	private long _connectTimeout = -1;

	protected String _connectionFactoryName = "jms/ConnectionFactory";

	public void setConnectionFactoryName(String connectionFactoryName) {
		_connectionFactoryName = connectionFactoryName;
	}

	public boolean isOverloadEnabled() {
		return _isOverloadEnabled;
	}

	/**
	 * With overloading, calls are sent under mangled names that tell overloads apart.
	 */
	public void setOverloadEnabled(boolean isOverloadEnabled) {
		_isOverloadEnabled = isOverloadEnabled;
	}

	public boolean isChunkedPost() {
		return _isChunkedPost;
	}

	public long getReadTimeout() {
		return _readTimeout;
	}

	public void setReadTimeout(long timeout) {
		_readTimeout = timeout;
	}

	public long getConnectTimeout() {
		return _connectTimeout;
	}

	public void setConnectTimeout(long timeout) {
		_connectTimeout = timeout;
	}

	public HessianRemoteResolver getRemoteResolver() {
		return _resolver;
	}

	public SerializerFactory getSerializerFactory() {
		if (_serializerFactory == null)
			_serializerFactory = new SerializerFactory();
		return _serializerFactory;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();

		conn.setDoOutput(true);
		if (_connectTimeout > 0)
			conn.setConnectTimeout((int) _connectTimeout);
		if (_readTimeout > 0)
			conn.setReadTimeout((int) _readTimeout);
		conn.setRequestProperty("Content-Type", "x-application/hessian");

		return conn;
	}

	public Object create(Class api, String urlName) throws MalformedURLException {
		return create(api, urlName, api.getClassLoader());
	}

	public Object create(Class api, String urlName, ClassLoader loader) throws MalformedURLException {
		// Checked before urlName is used; a null urlName instead fails with a NullPointerException
		// at startsWith.
		if (api == null)
			throw new NullPointerException("api must not be null for HessianProxyFactory.create()");

		InvocationHandler handler;
		if (urlName.startsWith("jms:")) {
			try {
				// The prefix is stripped, so the JMS proxy receives only the rest of the name:
				// jms:queue/x becomes queue/x.
				handler = new HessianJMSProxy(this, urlName.substring("jms:".length()), _connectionFactoryName);
			} catch (Exception e) {
				log.info("Unable to create JMS proxy: " + e);
				// Any failure building the JMS proxy is logged at info and rethrown unchecked,
				// since create only declares MalformedURLException.
				throw new HessianRuntimeException(e);
			}
		} else {
			// new URL throws MalformedURLException for a string that is not a valid URL, which
			// create passes on to its caller.
			handler = new HessianProxy(this, new URL(urlName));
		}

		// The proxy implements both interfaces, and a call through either goes to the same
		// handler.
		return Proxy.newProxyInstance(loader, new Class[] { api, HessianRemoteObject.class }, handler);
	}

	public AbstractHessianInput getHessianInput(InputStream is) {
		// Always HessianInput, never Hessian2Input, whatever the server replies with; it gets the
		// resolver and the shared serializer factory.
		AbstractHessianInput in = new HessianInput(is);
		in.setRemoteResolver(getRemoteResolver());
		in.setSerializerFactory(getSerializerFactory());
		return in;
	}

	public AbstractHessianOutput getHessianOutput(OutputStream os) {
		// Outputs get only the serializer factory, no resolver.
		AbstractHessianOutput out = new HessianOutput(os);
		out.setSerializerFactory(getSerializerFactory());
		return out;
	}
}
