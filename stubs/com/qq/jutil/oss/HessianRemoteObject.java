package com.qq.jutil.oss;

/**
 * Stand-in for the monitoring library's view of a remote proxy: its type and URL and the call
 * counters that the proxy answers locally. The counters are ints, so that both proxy handlers'
 * answers fit; the last reset time is in seconds.
 */
public interface HessianRemoteObject {
	public String getHessianType();

	public String getHessianURL();

	public int getHessianSuccCount();

	public int getHessianTotalCount();

	public int getHessianContinuousFailCount();

	public int getHessianTimeoutCount();

	public int getHessianContinuousTimeoutCount();

	public int getHessianSlowTimeout();

	public void setHessianSlowTimeout(int timeout);

	public int getHessianLastResetTime();

	public void resetHessianCounters();
}
