package com.qq.nio.mina.util.byteaccess;

import com.qq.nio.mina.core.buffer.IoBuffer;

import java.nio.ByteOrder;

/**
 * Writes at the current position and moves it past each value written. Multi-byte values follow
 * order().
 */
public interface IoRelativeWriter {

	
	/**
	 * 获取当前从当前位置到结束的数据长度
	 */
	int getRemaining();
	
	/**
	 * True while getRemaining() is above zero.
	 */
	boolean hasRemaining();

	/**
	 * 跳过当前的一些数据
	 */
	void skip(int n);


	/**
	 * 加入byte
	 */
	void put(byte b);

	/**
	 * 加入 一个 {@link IoBuffer} 
	 * @param src 来源{@link IoBuffer}
	 * 
	 */
	void put(IoBuffer src);

	/**
	 * 加入short
	 */
	void putShort(short value);

	/**
	 * 加入int
	 */
	void putInt(int value);

	/**
	 * 加入long
	 */
	void putLong(long value);
	
	

	/**
	 * 加入float
	 */
	void putFloat(float value);

	/**
	 * 加入double
	 */
	void putDouble(double value);

	/**
	 * 加入char
	 */
	void putChar(char value);

	/**
	 * 返回当前使用的字节顺序
	 */
	ByteOrder order();

}
