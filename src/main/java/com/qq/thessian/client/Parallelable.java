/*
 * Lets a caller take the next pending future from a parallel proxy.
 */
package com.qq.thessian.client;

public interface Parallelable {
	public ParallelFuture getCallbackFuture();
}
