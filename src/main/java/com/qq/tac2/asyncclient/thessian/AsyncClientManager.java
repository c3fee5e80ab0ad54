/*
 * Routes each asynchronous call by service URL. When the URL's ServiceInfo selects TCP, the call
 * goes to one shared AsyncLongClientAdapter and its WaitFuture is returned. Otherwise it goes to
 * an AsyncClientAdapter2 cached per resolved service URL, and null is returned because the result
 * arrives in the box.
 */
package com.qq.tac2.asyncclient.thessian;

import com.qq.asynchessian.nio.WaitFuture;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.client.THessianProxy;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 维护所有的 {@link AsyncClientAdapter2}
 */
public final class AsyncClientManager {

	private static ConcurrentHashMap<String,AsyncClientAdapter2> am = new ConcurrentHashMap<String, AsyncClientAdapter2>();
	private static final int defaultTimeout = 3000;
	
	static AsyncLongClientAdapter longAdapter = new AsyncLongClientAdapter();
	
	static ConcurrentHashMap<String,ServiceInfo> serviceNameMap = new ConcurrentHashMap<String, ServiceInfo>();

	public static ServiceInfo getServiceInfo(String serviceUrl){
		// If two threads race, putIfAbsent keeps the first ServiceInfo, and both then read that
		// cached instance.
		if(!serviceNameMap.containsKey(serviceUrl)){
			ServiceInfo info = new ServiceInfo(serviceUrl);
			serviceNameMap.putIfAbsent(serviceUrl, info);
		}
		return serviceNameMap.get(serviceUrl);
	}
	
	public static WaitFuture sendRequest(String _serviceUrl, AsyncClientInfoBox box,
			Method method, Object[] objects, THessianProxy proxy,boolean needLog)
			throws Exception {
		int timeout = (int)proxy.getFactory().getReadTimeout();
		WaitFuture f = null;
		// A read timeout of zero or less falls back to 3000.
		if (timeout <= 0)
			timeout = defaultTimeout;
		if(getServiceInfo(_serviceUrl).useTcp){
			f = longAdapter.sendNioRequest(box, getServiceInfo(_serviceUrl).tcpSerivceHost,getServiceInfo(_serviceUrl).tcpServicePort,
					getServiceInfo(_serviceUrl).tcpServiceName,getServiceInfo(_serviceUrl).tcpServiceUrl, method, objects, timeout, proxy,needLog);
		}else{
			AsyncClientAdapter2 a = am.get(getServiceInfo(_serviceUrl).serviceUrl);
			// Concurrent first calls may each build an adapter, but putIfAbsent keeps one and the
			// others switch to it.
			if(a == null){
				a = new AsyncClientAdapter2(getServiceInfo(_serviceUrl).serviceUrl);
				AsyncClientAdapter2 first = am.putIfAbsent(getServiceInfo(_serviceUrl).serviceUrl, a);
				if (first != null)
					a = first;
			}
			a.sendRequest(box, method, objects, timeout, proxy,needLog);
		}
		return f;
	}

	public static void sendRequest(String serviceUrl, AsyncClientInfoBox box,
			Method method, Object[] objects, THessianProxy proxy)
			throws Exception {
		// Overwrites the factory's read timeout with 3000 and sends with logging turned on.
		proxy.getFactory().setReadTimeout(defaultTimeout);
		sendRequest(serviceUrl, box, method, objects, proxy,true);
	}

	public static AsyncClientAdapter2 getAdapter(String serviceUrl){
		return am.get(serviceUrl);
	}
	
}
