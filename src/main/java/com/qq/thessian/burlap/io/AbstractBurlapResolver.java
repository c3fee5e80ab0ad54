/*
 * Resolves every lookup to a new BurlapRemote built from the given type and URL.
 */
package com.qq.thessian.burlap.io;

import java.io.IOException;

/**
 * Default resolver creating BurlapRemote references.
 */
public class AbstractBurlapResolver implements BurlapRemoteResolver {
	@Override
	public Object lookup(String type, String url) throws IOException {
		return new BurlapRemote(type, url);
	}
}
