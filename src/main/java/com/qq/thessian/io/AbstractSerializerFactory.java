package com.qq.thessian.io;

/**
 * Abstract factory for serializing objects.
 */
public abstract class AbstractSerializerFactory {
	/**
	 * Returns the serializer for an object.
	 */
	public abstract Serializer getSerializer(Class cl)
			throws HessianProtocolException;

	/**
	 * Returns the deserializer for an object.
	 */
	public abstract Deserializer getDeserializer(Class cl)
			throws HessianProtocolException;
}
