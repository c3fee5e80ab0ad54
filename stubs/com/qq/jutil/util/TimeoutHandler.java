package com.qq.jutil.util;

/**
 * Stand-in for the utility library's callback of TimeoutDetector.
 */
public interface TimeoutHandler<T> {
	public void handle(T item, long expireTime);
}
