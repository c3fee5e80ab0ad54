/*
 * Declares one lookup that returns a named attribute of a remote object.
 */
package com.qq.thessian.client;

public interface HessianMetaInfoAPI
{
	public Object _hessian_getAttribute(String name);
}
