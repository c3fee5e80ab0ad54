/*
 * A callback that receives an element of type E when that element expires.
 */
package com.qq.nio.mina.util;

public interface ExpirationListener<E> {
	void expired(E p);
}
