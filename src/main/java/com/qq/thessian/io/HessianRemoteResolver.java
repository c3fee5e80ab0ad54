package com.qq.thessian.io;

import java.io.IOException;

/**
 * Interface for a resolving hessian remote objects.
 */
public interface HessianRemoteResolver {
	/**
	 * Looks up the remote object with the given URL
	 *
	 * @param type
	 *            the $type from the remote call
	 * @param url
	 *            the url to the remote call
	 */
	public Object lookup(String type, String url) throws IOException;
}
