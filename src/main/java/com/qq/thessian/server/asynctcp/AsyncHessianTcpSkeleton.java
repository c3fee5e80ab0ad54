package com.qq.thessian.server.asynctcp;

import com.qq.thessian.server.async.AsyncHessianSkeleton;

/**
 * The async skeleton, under the name the asynctcp servlets use.
 */
public class AsyncHessianTcpSkeleton extends AsyncHessianSkeleton {

	public AsyncHessianTcpSkeleton(Object service, Class apiClass) {
		super(service, apiClass);
	}
}
