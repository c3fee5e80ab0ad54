/*
 * Defines the logging contract for remote client calls: set a named logger and a length limit,
 * then record one addLog entry per call with host, method, arguments, status code, elapsed time,
 * error text and URL.
 */
package com.qq.thessian.client;

public interface ClientLogger {	
	public static final int STAUS_SUCCESS = 200;
	/**
	 * Codes above 200 name the kind of failure; ParallelFuture logs 906 when the status check
	 * fails and 901 when reading the reply fails.
	 */
	public static final int STAUS_HESSIAN_TIME_OUT = 900;
	public static final int STAUS_HESSIAN_RUNTIME_EXCEPTION = 901;
	public static final int STAUS_HESSIAN_PROTOCOCOL_EXCEPTION = 902;
	public static final int STAUS_HESSIAN_EXCEPTION = 903;
	public static final int STAUS_HESSIAN_THROWABLE = 904;
	public static final int STAUS_SEND_ERROR = 905;
	public static final int STAUS_READ_ERROR = 906;

	
	public void setLogger(String logger);

	public void setLogLen(int len);

	public void addLog(String remoteHost, String serviceFun,
			Object args[], int retCode, long timeCost, String errorMsg,
			String serviceUrl);
}
