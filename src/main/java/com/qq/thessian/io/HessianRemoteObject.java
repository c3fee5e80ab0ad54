package com.qq.thessian.io;

/**
 * Interface for remote objects which are hessian-configured.
 */
public interface HessianRemoteObject extends
		com.qq.jutil.oss.HessianRemoteObject {
}
