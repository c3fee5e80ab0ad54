package com.qq.thessian.server;

import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.services.server.AbstractSkeleton;
import com.qq.thessian.services.server.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Server-side skeleton of one service: reads a Hessian call, invokes it on the service and writes
 * the reply or the fault. Every call of a service method ends in methodEnd with its costs, the
 * arguments, the result and a status, for subclasses to record.
 */
public class HessianSkeleton extends AbstractSkeleton {
	private Object _service;

	public HessianSkeleton(Object service, Class apiClass) {
		super(apiClass);

		if (service == null)
			throw new NullPointerException("service must not be null");

		_service = service;
	}

	protected Object getService() {
		return _service;
	}

	/**
	 * Invokes the call that follows the call header already read from in, and writes its reply
	 * to out.
	 */
	public void invoke(AbstractHessianInput in, AbstractHessianOutput out) throws Throwable {
		long start = System.currentTimeMillis();
		invoke(start, readMethodName(in), in, out);
	}

	/**
	 * Invokes the call whose method name, read since start, is methodName.
	 */
	protected void invoke(long start, String methodName, AbstractHessianInput in, AbstractHessianOutput out)
			throws Throwable {
		if (methodName.startsWith("_hessian_getAttribute")) {
			String attrName = in.readString();
			in.completeCall();
			writeReply(out, getAttribute(attrName));
			return;
		}

		Method method = getMethod(methodName);
		if (method == null) {
			out.startReply();
			out.writeFault("NoSuchMethodException", "The service has no method named: " + methodName, null);
			out.completeReply();
			return;
		}

		Object[] values = readArguments(in, method);
		long readEnd = System.currentTimeMillis();

		Object result = null;
		int status = AccessLogger.STAUS_SUCCESS;
		long invokeEnd;
		try {
			result = method.invoke(_service, values);
			invokeEnd = System.currentTimeMillis();
			writeReply(out, result);
		} catch (InvocationTargetException e) {
			invokeEnd = System.currentTimeMillis();
			status = AccessLogger.STAUS_FAIL;
			writeFault(out, e.getCause());
		}

		methodEnd(start, readEnd - start, invokeEnd - readEnd, System.currentTimeMillis() - invokeEnd, method, values,
				result, status);
	}

	/**
	 * Reads the headers into the service context, then the method name.
	 */
	protected String readMethodName(AbstractHessianInput in) throws Throwable {
		ServiceContext context = ServiceContext.getContext();
		String header;
		while ((header = in.readHeader()) != null) {
			Object value = in.readObject();
			if (context != null)
				context.addHeader(header, value);
		}
		return in.readMethod();
	}

	protected Object[] readArguments(AbstractHessianInput in, Method method) throws Throwable {
		Class[] types = method.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			values[i] = in.readObject(types[i]);
		in.completeCall();
		return values;
	}

	/**
	 * The skeleton's own answer to _hessian_getAttribute (HessianMetaInfoAPI), under its plain or
	 * mangled name.
	 */
	protected Object getAttribute(String attrName) {
		if ("java.api.class".equals(attrName))
			return getAPIClassName();
		else if ("java.home.class".equals(attrName))
			return getHomeClassName();
		else if ("java.object.class".equals(attrName))
			return getObjectClassName();
		return null;
	}

	protected void writeReply(AbstractHessianOutput out, Object result) throws Throwable {
		out.startReply();
		out.writeObject(result);
		out.completeReply();
	}

	protected void writeFault(AbstractHessianOutput out, Throwable e) throws Throwable {
		out.startReply();
		out.writeFault("ServiceException", e.getMessage(), e);
		out.completeReply();
	}

	/**
	 * Called once each call of a service method is answered. The costs are in milliseconds;
	 * status is AccessLogger.STAUS_SUCCESS or a failure code.
	 */
	protected void methodEnd(long readInvokeMills, long readCost, long invokeCost, long writeCost, Method method,
			Object[] values, Object result, int status) {
	}
}
