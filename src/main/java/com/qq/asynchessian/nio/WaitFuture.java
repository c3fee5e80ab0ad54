/*
 * Holds one call's outcome for whichever thread needs it. A transport thread hands over a result
 * or failure through setResult or setFailure, and a caller blocked in get() wakes on notifyAll, or
 * gives up once startTime plus the allowed wait has passed. get, setResult and setFailure
 * synchronize on the same monitor, so the done flag and value are seen together. The call details
 * and timing stamps are plain fields that other code sets and reads through unsynchronized
 * accessors.
 */
package com.qq.asynchessian.nio;

import com.qq.tac2.asyncclient.thessian.AsyncThessianException;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.client.THessianProxy;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * One pending call on the TCP transport. An async call carries the box that its outcome goes
 * to; a blocking call waits in get(). The timing stamps are milliseconds, and stay 0 until the
 * event they mark.
 */
public class WaitFuture {
	int seq;
	AsyncClientInfoBox box;
	Method method;
	Object[] args;
	String host;
	int port;
	long allowWaiteTimeMill;
	/**
	 * Set when the object is built, so the deadline in get() counts from construction, not from
	 * the first get(); with an allowed wait of 3000 and get() called 1000 ms later, get() waits at
	 * most about 2000 ms.
	 */
	long startTime = System.currentTimeMillis();

	String serviceUrl;
	String sFuncName;
	boolean needLog;
	THessianProxy proxy;

	long clientWriteTime;
	long clientWriteCost;
	long serviceReceiveTime;
	long serviceSendTime;
	long clientReceiveTime;
	long unserialTime;

	private boolean done = false;
	private Object value;

	public WaitFuture(int seq, AsyncClientInfoBox box, Method method, Object[] args, String host, int port,
			long allowWaiteTimeMill) {
		this.seq = seq;
		this.box = box;
		this.method = method;
		this.args = args;
		this.host = host;
		this.port = port;
		this.allowWaiteTimeMill = allowWaiteTimeMill;
	}

	/**
	 * Waits for the result or the failure, at most the allowed wait from the start of the call.
	 * A failure, a timeout among them, is returned as the value.
	 */
	public synchronized Object get() throws InterruptedException {
		long end = startTime + allowWaiteTimeMill;
		long left;
		// Loops because wait can return early or spuriously, and left is recomputed each pass; a
		// deadline already past, or an allowed wait of 0 or less, skips waiting, which matters
		// because wait(0) would block with no limit.
		while (!done && (left = end - System.currentTimeMillis()) > 0)
			wait(left);
		// A timeout does not mark the future done, so a result that arrives later is still stored;
		// the timeout exception is returned, not thrown.
		if (!done)
			return new AsyncThessianException("request timeout. " + callToString() + " cost "
					+ (System.currentTimeMillis() - startTime));
		return value;
	}

	public synchronized void setResult(Object result) {
		complete(result);
	}

	public synchronized void setFailure(Throwable failure) {
		complete(failure);
	}

	private void complete(Object v) {
		// Only the first completion counts; a result after a failure, or a failure after a result,
		// is ignored.
		if (!done) {
			value = v;
			done = true;
			// Wakes every thread blocked in get(); complete is only reached from the synchronized
			// setters, which hold the monitor notifyAll needs.
			notifyAll();
		}
	}

	public String callToString() {
		// Falls back to sFuncName when no Method was given; unset fields print as null.
		return host + ":" + port + " " + serviceUrl + " " + (method != null ? method.getName() : sFuncName) + " seq "
				+ seq + " args " + (args == null ? "[]" : Arrays.toString(args));
	}

	public int getSeq() {
		return seq;
	}

	public AsyncClientInfoBox getBox() {
		return box;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	public String getRemoteHost() {
		return host;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isNeedLog() {
		return needLog;
	}

	public void setNeedLog(boolean needLog) {
		this.needLog = needLog;
	}

	public THessianProxy getTHessianProxy() {
		return proxy;
	}

	public void setTHessianProxy(THessianProxy proxy) {
		this.proxy = proxy;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void setSFuncName(String sFuncName) {
		this.sFuncName = sFuncName;
	}

	public long getClientWriteTime() {
		return clientWriteTime;
	}

	public void setClientWriteTime(long clientWriteTime) {
		this.clientWriteTime = clientWriteTime;
	}

	public long getClientWriteCost() {
		return clientWriteCost;
	}

	public void setClientWriteCost(long clientWriteCost) {
		this.clientWriteCost = clientWriteCost;
	}

	public long getServiceReceiveTime() {
		return serviceReceiveTime;
	}

	public void setServiceReceiveTime(long serviceReceiveTime) {
		this.serviceReceiveTime = serviceReceiveTime;
	}

	public long getServiceSendTime() {
		return serviceSendTime;
	}

	public void setServiceSendTime(long serviceSendTime) {
		this.serviceSendTime = serviceSendTime;
	}

	public long getClientReceiveTime() {
		return clientReceiveTime;
	}

	public void setClientReceiveTime(long clientReceiveTime) {
		this.clientReceiveTime = clientReceiveTime;
	}

	public long getUnserialTime() {
		return unserialTime;
	}

	public void setUnserialTime(long unserialTime) {
		this.unserialTime = unserialTime;
	}
}
