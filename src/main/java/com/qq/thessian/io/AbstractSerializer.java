/*
 * Base for serializers that gives subclasses a shared class logger and leaves writeObject
 * abstract.
 */
package com.qq.thessian.io;

import java.io.IOException;
import java.util.logging.Logger;

public abstract class AbstractSerializer implements Serializer {
	protected static final Logger log = Logger
			.getLogger(AbstractSerializer.class.getName());

	@Override
	public abstract void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException;
}
