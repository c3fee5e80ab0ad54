/*
 * Deserializer that reads the value as an input stream from the Hessian input.
 */
package com.qq.thessian.io;

import java.io.IOException;

public class InputStreamDeserializer extends AbstractDeserializer {
	@Override
	public Object readObject(AbstractHessianInput in) throws IOException {
		return in.readInputStream();
	}
}
