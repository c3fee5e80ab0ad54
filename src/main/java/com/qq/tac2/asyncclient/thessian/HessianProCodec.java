package com.qq.tac2.asyncclient.thessian;

import com.qq.thessian.client.HessianProxyFactory;
import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.services.server.AbstractSkeleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Turns a call into Hessian call bytes and Hessian reply bytes into the call's value, the way the
 * factory's HTTP proxies do.
 */
public class HessianProCodec {

	/**
	 * The call under the method's name, mangled when the factory has overloading enabled and
	 * the method takes arguments.
	 */
	public byte[] getInvokeBytes(HessianProxyFactory factory, Method method, Object[] args) throws IOException {
		String methodName = method.getName();
		if (factory.isOverloadEnabled() && method.getParameterTypes().length > 0)
			methodName = AbstractSkeleton.mangleName(method, false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AbstractHessianOutput out = factory.getHessianOutput(bos);
		out.call(methodName, args);
		out.flush();
		return bos.toByteArray();
	}

	/**
	 * The reply's value; a fault in the reply is thrown.
	 */
	public Object getReturnValue(HessianProxyFactory factory, Method method, byte[] bytes) throws Throwable {
		AbstractHessianInput in = factory.getHessianInput(new ByteArrayInputStream(bytes));
		in.startReply();
		Object value = in.readObject(method.getReturnType());
		in.completeReply();
		return value;
	}
}
