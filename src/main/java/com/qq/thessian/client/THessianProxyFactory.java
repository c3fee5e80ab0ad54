/*
 * Builds client proxies whose calls go through THessianProxy, or through HessianJMSProxy for jms:
 * names, and collects their call logs. Each proxy implements the api plus HessianRemoteObject and
 * CallerMethodCounter, so THessianProxy answers those interfaces' methods locally. Every addLog
 * call is first recorded in ClientLoggerCenter, then forwarded to the configured ClientLogger with
 * or without the service URL depending on printUrl.
 */
package com.qq.thessian.client;

import com.qq.asynchessian.nio.ClientLoggerCenter;
import com.qq.jutil.oss.CallerMethodCounter;
import com.qq.thessian.io.HessianRemoteObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

public class THessianProxyFactory extends HessianProxyFactory {

	/**
	 * Static, so logger assignment is serialized across all factory instances.
	 */
	private static Object loggerLock = new Object();
	private ClientLogger _logger;

	public THessianProxyFactory() {
		initLogger(null);
	}

	public THessianProxyFactory(String clientLoggerName) {
		if (null == clientLoggerName || clientLoggerName.length() == 0) {
			initLogger(null);
		} else {
			initLogger(new ClientLoggerImpl(clientLoggerName));
		}
	}

	public THessianProxyFactory(ClientLogger logger) {
		initLogger(logger);
	}

	/**
	 * Runs for every constructor; a null logger is replaced with NoPrintLoggerImpl, so _logger is
	 * set once construction ends.
	 */
	private void initLogger(ClientLogger logger) {
		ClientLoggerCenter.init(60000);
		synchronized (THessianProxyFactory.loggerLock) {
			if (logger == null) {
				this._logger = new NoPrintLoggerImpl("");
			} else {
				this._logger = logger;
			}
		}
	}

	/**
	 * 添加日志
	 * 
	 * @param host
	 * @param functionName
	 * @param args
	 * @param status
	 * @param time
	 * @param remark
	 * @param serviceUrl
	 */
	public void addLog(String host, String functionName, Object[] args,
			int status, long time, String remark, String serviceUrl) {
		// The call is recorded before the logger check, so it is counted even when nothing is
		// forwarded.
		ClientLoggerCenter.recordCall(functionName, status, time, serviceUrl);
		if (null == _logger) {
			return;
		}
		
		if (printUrl) {
			_logger.addLog(host, functionName, args, status, time, remark,
					serviceUrl);
		}else{//不打印url的就随便写
			_logger.addLog(host, functionName, args, status, time, remark,
					"");
		}
	}

	/**
	 * URL overload used by the HTTP path of THessianProxy.
	 */
	void addLog(String host, String functionName, Object[] args, int status,
			long time, String remark, URL serviceUrl) {
		ClientLoggerCenter.recordCall(functionName, status, time, serviceUrl.toString());
		if (null == _logger) {
			return;
		}
		if (printUrl) {
			_logger.addLog(host, functionName, args, status, time, remark,
					serviceUrl.toString());
		}else{
			_logger.addLog(host, functionName, args, status, time, remark,
					"");
		}
	}

	@Override
	// 覆盖HessianProxyFactory.create，生成新的proxy
	public Object create(Class api, String urlName, ClassLoader loader)
			throws MalformedURLException {
		if (api == null)
			throw new NullPointerException(
					"api must not be null for HessianProxyFactory.create()");

		InvocationHandler handler = null;

		// A JMS proxy that fails to build is logged and thrown as a HessianRuntimeException.
		if (urlName.startsWith("jms:")) {
			// jms:proxy(email,JMSFactory)

			String jndiName = urlName.substring("jms:".length());

			try {
				handler = new HessianJMSProxy(this, jndiName,
						_connectionFactoryName);
			} catch (Exception e) {
				log.info("Unable to create JMS proxy: " + e);

				throw new HessianRuntimeException(e);
			}
		} else {
			// new URL throws MalformedURLException for an unparsable name, which create declares.
			URL url = new URL(urlName);//可以判断是url
			handler = new THessianProxy(this, url);
		}

		return Proxy.newProxyInstance(loader, new Class[] { api,
				HessianRemoteObject.class, CallerMethodCounter.class }, handler);
	}
	
	// 控制是否输出url
	private boolean printUrl = true;

	/**
	 * When false, loggers receive an empty service URL while ClientLoggerCenter still gets the
	 * real one.
	 */
	public void setPrintUrl(boolean printUrl) {
		this.printUrl = printUrl;
	}
}
