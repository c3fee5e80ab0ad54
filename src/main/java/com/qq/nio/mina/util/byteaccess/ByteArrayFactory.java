/*
 * Creates ByteArray instances with a requested capacity.
 */
package com.qq.nio.mina.util.byteaccess;

public interface ByteArrayFactory {
	ByteArray create(int capacity);
}
