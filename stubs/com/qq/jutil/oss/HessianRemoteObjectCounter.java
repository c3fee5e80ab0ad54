package com.qq.jutil.oss;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the monitoring library's call counter of one remote proxy: successes, total,
 * continuous failures, calls at or over the slow timeout and continuous such calls.
 */
public class HessianRemoteObjectCounter {
	private final AtomicInteger success = new AtomicInteger();
	private final AtomicInteger total = new AtomicInteger();
	private final AtomicInteger continuousFail = new AtomicInteger();
	private final AtomicInteger timeout = new AtomicInteger();
	private final AtomicInteger continuousTimeout = new AtomicInteger();
	private volatile int slowTimeout = 1000;
	private volatile int lastResetTime = now();

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public void addSuccess(long cost) {
		total.incrementAndGet();
		success.incrementAndGet();
		continuousFail.set(0);
		countSlow(cost);
	}

	public void addFailed(long cost) {
		total.incrementAndGet();
		continuousFail.incrementAndGet();
		countSlow(cost);
	}

	private void countSlow(long cost) {
		if (cost >= slowTimeout) {
			timeout.incrementAndGet();
			continuousTimeout.incrementAndGet();
		} else {
			continuousTimeout.set(0);
		}
	}

	public int getSuccess() {
		return success.get();
	}

	public int getTotal() {
		return total.get();
	}

	public int getContinuousFail() {
		return continuousFail.get();
	}

	public int getTimeout() {
		return timeout.get();
	}

	public int getContinuousTimeout() {
		return continuousTimeout.get();
	}

	public int getSlowTimeout() {
		return slowTimeout;
	}

	public void setSlowTimeout(int slowTimeout) {
		this.slowTimeout = slowTimeout;
	}

	public int getLastResetTime() {
		return lastResetTime;
	}

	public void reset() {
		success.set(0);
		total.set(0);
		continuousFail.set(0);
		timeout.set(0);
		continuousTimeout.set(0);
		lastResetTime = now();
	}
}
