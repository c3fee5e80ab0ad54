package com.qq.nio.mina.util.byteaccess;

import com.qq.nio.mina.core.buffer.IoBuffer;

import java.nio.ByteOrder;

/**
 * Writes at indexes passed in by the caller, so writing moves no cursor. In every method the index
 * comes first and the value second. Multi-byte values are encoded in the byte order returned by
 * order().
 */
public interface IoAbsoluteWriter {

	/**
	 * 获取当前使用的右边相对位置
	 */
	int first();

	/**
	 * 获取当前使用的左边相对位置
	 */
	int last();

	/**
	 * 向指定位置加入byte <br>
	 * 注意：<b>参数 为 index 和  byte</b>
	 */
	void put(int index, byte b);

	/**
	 * 向指定位置加入 一个 {@link IoBuffer} 
	 * @param src 来源
	 * <br>
	 * 注意：前两个参数为 index 和 IoBuffer
	 */
	void put(int index, IoBuffer src);

	/**
	 * 相对位置加入short <br>
	 * 注意：<b>参数 为 index 和  short</b>
	 */
	void putShort(int index, short value);

	/**
	 * 相对位置加入int <br>
	 * 注意：<b>参数 为 index 和  其他</b>
	 */
	void putInt(int index, int value);

	/**
	 * 相对位置加入long <br>
	 * 注意：<b>参数 为 index 和  其他</b>
	 */
	void putLong(int index, long value);

	/**
	 * 相对位置加入float <br>
	 * 注意：<b>参数 为 index 和  其他</b>
	 */
	void putFloat(int index, float value);

	/**
	 * 相对位置加入double <br>
	 * 注意：<b>参数 为 index 和  其他</b>
	 */
	void putDouble(int index, double value);

	/**
	 * 相对位置加入char <br>
	 * 注意：<b>参数 为 index 和  其他</b>
	 */
	void putChar(int index, char value);

	/**
	 * 返回当前使用的字节顺序
	 */
	ByteOrder order();

}
