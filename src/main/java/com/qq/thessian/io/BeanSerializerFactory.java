package com.qq.thessian.io;

/**
 * Factory for returning serialization methods.
 */
public class BeanSerializerFactory extends SerializerFactory {
	/**
	 * Returns the default serializer for a class that isn't matched directly.
	 * The default is a BeanSerializer.
	 *
	 * <p/>This can be overridden.
	 * 
	 * @param cl
	 *            the class of the object that needs to be serialized.
	 */
	@Override
	protected Serializer getDefaultSerializer(Class cl) {
		// A new BeanSerializer is built on every call; this method caches nothing.
		return new BeanSerializer(cl);
	}

	/**
	 * Returns the default deserializer for a class that isn't matched
	 * directly. The default is a BeanDeserializer.
	 *
	 * <p/>This can be overridden.
	 * 
	 * @param cl
	 *            the class of the object that needs to be deserialized.
	 */
	@Override
	protected Deserializer getDefaultDeserializer(Class cl) {
		// A new BeanDeserializer is built on every call; this method caches nothing.
		return new BeanDeserializer(cl);
	}
}
