package com.qq.thessian.io;

import java.io.IOException;

/**
 * Interface for serializing envelopes.
 */
public abstract class HessianEnvelope {
	/**
	 * Serializes the headers and body to a Hessian stream.
	 */
	public abstract Hessian2Output wrap(Hessian2Output out) throws IOException;

	/**
	 * Deserializes the headers and body from a Hessian stream.
	 */
	public abstract Hessian2Input unwrap(Hessian2Input in) throws IOException;

	/**
	 * Header-only counterpart of unwrap, returning a Hessian2Input as unwrap does.
	 */
	public abstract Hessian2Input unwrapHeaders(Hessian2Input in)
			throws IOException;
}
