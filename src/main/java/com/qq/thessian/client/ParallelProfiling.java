/*
 * Records wall-clock stamps for one call: created, sent, read started and finished; for example
 * start 0, call 5, get 40 and finish 55 give 55 total and "5|15".
 */
package com.qq.thessian.client;

public final class ParallelProfiling {
	private long start = System.currentTimeMillis();
	private long call;
	private long get;
	private long finish;

	public void call() {
		call = System.currentTimeMillis();
	}

	public void get() {
		get = System.currentTimeMillis();
	}

	public synchronized int finish() {
		finish = System.currentTimeMillis();
		return (int)(finish - start);
	}

	@Override
	public String toString() {
		return (call - start) + "|" + (finish - get);
	}

}
