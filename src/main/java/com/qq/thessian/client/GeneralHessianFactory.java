package com.qq.thessian.client;

import java.net.MalformedURLException;

/**
 * 类GeneralHessianFactory.java的实现描述：为了统一Hessian Client的使用方式提供
 * 
 * 使用方式：
 * (1) new GeneralHessianFactory(boolean isNew);
 * (2) new GeneralHessianFactory(String loggerName); the same as the new GeneralHessianFactory(loggerName, 15)
 * (3) new GeneralHessianFactory(String loggerName, int logLen)
 * (4) new GeneralHessianFactory(ClientLogger clientLogger);
 * 
 * 
 * 如果未设置loggerName的值，默认不进行日志记录 如果需要则new GeneralHessianFactory(loggerName,logLen)
 */
public class GeneralHessianFactory {
	/**
	 * new client
	 */
	THessianProxyFactory tHessianProxyFactory = null;
	ClientLogger clientLogger = null;
	/**
	 * Set once the proxy factory exists; from then on the factory keeps the logger it was built
	 * with.
	 */
	boolean tIsInited = false;

	/**
	 * 构造函数
	 * 
	 * @param isNew
	 *            ignored
	 */
	public GeneralHessianFactory(boolean isNew) 
	{
	}

	public GeneralHessianFactory(String clientLoggerName) {
		this(clientLoggerName, 15);
	}

	public GeneralHessianFactory(String clientLoggerName, int logParmLen) {
		// A length below 1 falls back to 15. A null or empty name leaves clientLogger null, so
		// nothing is logged.
		if (logParmLen < 1) {
			logParmLen = 15;
		}

		if (null != clientLoggerName && clientLoggerName.length() > 0) {
			this.clientLogger = new ClientLoggerImpl(clientLoggerName, logParmLen);
		}
		
	}

	public GeneralHessianFactory(ClientLogger clientLogger) {
		this.clientLogger = clientLogger;
	}

	/**
	 * lazily creates the client proxy factory
	 */
	private synchronized THessianProxyFactory getTHessianProxyFactory() 
	{
		// Synchronized so that concurrent first calls build only one factory. Every setter and
		// create passes through here, so calling any of them builds it.
		if (!tIsInited) 
		{
			tHessianProxyFactory = new THessianProxyFactory(clientLogger);

			tIsInited = true;
		}
		return tHessianProxyFactory;
	}

	/**
	 * set whether supports overload
	 */
	public void setOverloadEnabled(boolean isOverload) {
		getTHessianProxyFactory().setOverloadEnabled(isOverload);
	}

	/**
	 * set timeout
	 */
	public void setConnectTimeout(long timeout) {
		getTHessianProxyFactory().setConnectTimeout(timeout);
	}

	/**
	 * set timeout
	 */
	public void setReadTimeout(long timeout) {
		getTHessianProxyFactory().setReadTimeout(timeout);
	}

	/**
	 * set print
	 */
	public void setPrintUrl(boolean printUrl) {
		getTHessianProxyFactory().setPrintUrl(printUrl);
	}
	
	/**
	 * creates a proxy for the given api
	 */
	public Object create(Class api, String urlName) throws MalformedURLException {
		// Every proxy comes from the same shared factory instance.
		return getTHessianProxyFactory().create(api, urlName);
	}

}
