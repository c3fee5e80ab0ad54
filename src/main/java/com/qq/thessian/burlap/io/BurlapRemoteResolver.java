package com.qq.thessian.burlap.io;

import com.qq.thessian.io.HessianRemoteResolver;

import java.io.IOException;

/**
 * Interface to resolve remote objects in Burlap.
 */
public interface BurlapRemoteResolver extends HessianRemoteResolver {
	/**
	 * Looks up a remote object.
	 */
	public Object lookup(String type, String url) throws IOException;
}
