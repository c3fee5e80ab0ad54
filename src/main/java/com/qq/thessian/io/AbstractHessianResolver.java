/*
 * Resolves a remote reference by building a HessianRemote from its type and URL.
 */
package com.qq.thessian.io;

import java.io.IOException;

public class AbstractHessianResolver implements HessianRemoteResolver {
	@Override
	public Object lookup(String type, String url) throws IOException {
		return new HessianRemote(type, url);
	}
}
