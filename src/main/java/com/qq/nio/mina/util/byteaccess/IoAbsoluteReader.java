package com.qq.nio.mina.util.byteaccess;

import com.qq.nio.mina.core.buffer.IoBuffer;

import java.nio.ByteOrder;

/**
 * Reads at positions passed in by the caller, so reading moves no cursor. Multi-byte values are
 * decoded in the byte order returned by order().
 */
public interface IoAbsoluteReader {

	/**
	 * 获取当前使用的右边相对位置
	 */
	int first();

	/**
	 * 获取当前使用的左边相对位置
	 */
	int last();

	/**
	 * 右边相对位置和左边相对位置之间的 元素数
	 */
	int length();

	/**
	 * 获得一个包含有效数据的切片
	 */
	ByteArray slice(int first, int last);

	/**
	 * 读取相对于当前位置的字节
	 */
	byte get(int position);

	/**
	 * 从头开始相对于当前位置的转化成short
	 */
	short getShort(int position);

	/**
	 * 从头开始相对于当前位置的转化成int
	 */
	int getInt(int position);

	/**
	 * 从头开始相对于当前位置的转化成long(用八个字节)
	 */
	long getLong(int position);

	/**
	 * 获取Float所有字节的整数表达式
	 */
	float getFloat(int position);

	/**
	 * 获取 double 所有字节的整数表达式
	 */
	double getDouble(int position);

	/**
	 * 获取 char 字节的整数表达式
	 */
	char getChar(int position);

	/**
	 * 返回当前使用的字节顺序
	 */
	ByteOrder order();

	/**
	 * Copies bytes, starting at startPosOfSelf of this object, into dst.
	 */
	void get(int startPosOfSelf, IoBuffer dst);

}
