/*
 * Rebuilds a StackTraceElement from a Hessian map of its fields, reading and dropping any key it
 * does not know.
 */
package com.qq.thessian.io;

import java.io.IOException;

/**
 * Reads a StackTraceElement through its public constructor, so a fault's stack trace comes back
 * whole on any JVM.
 */
public class StackTraceElementDeserializer extends AbstractMapDeserializer {
	@Override
	public Class getType() {
		return StackTraceElement.class;
	}

	@Override
	public Object readMap(AbstractHessianInput in) throws IOException {
		// Reserves the reference slot before the fields are read, so back-references numbered
		// after it line up; it holds null until setRef fills it at the end.
		int ref = in.addRef(null);

		String declaringClass = null;
		String methodName = null;
		String fileName = null;
		// Fields missing from the map stay null or 0; without declaringClass or methodName the
		// StackTraceElement constructor throws NullPointerException.
		int lineNumber = 0;

		while (!in.isEnd()) {
			String key = in.readString();

			if (key.equals("declaringClass"))
				declaringClass = in.readString();
			else if (key.equals("methodName"))
				methodName = in.readString();
			else if (key.equals("fileName"))
				fileName = in.readString();
			else if (key.equals("lineNumber"))
				lineNumber = in.readInt();
			else
				in.readObject();
		}

		in.readMapEnd();

		StackTraceElement element = new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
		in.setRef(ref, element);
		return element;
	}
}
