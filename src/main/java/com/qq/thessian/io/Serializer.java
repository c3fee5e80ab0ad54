package com.qq.thessian.io;

import java.io.IOException;

/**
 * Interface for writing an object to a Hessian stream. Serializers correspond
 * with Deserializers in the deserializer interface.
 */
public interface Serializer {
	/**
	 * Writes a complete object.
	 */
	public void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException;
}
