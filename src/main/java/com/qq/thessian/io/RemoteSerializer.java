/*
 * Writes a remote object as a remote reference, taking its type and URL from the Hessian interface
 * or else the Burlap one. An object implementing both is written with its Hessian values.
 */
package com.qq.thessian.io;

import com.qq.thessian.burlap.io.BurlapRemoteObject;

import java.io.IOException;

public class RemoteSerializer extends AbstractSerializer {
	@Override
	public void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException {
		if (obj instanceof HessianRemoteObject) {
			HessianRemoteObject remote = (HessianRemoteObject) obj;

			out.writeRemote(remote.getHessianType(), remote.getHessianURL());
		} else if (obj instanceof BurlapRemoteObject) {
			BurlapRemoteObject remote = (BurlapRemoteObject) obj;

			out.writeRemote(remote.getBurlapType(), remote.getBurlapURL());
		}
	}
}
