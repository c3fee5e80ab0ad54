package com.qq.thessian.server.async;

import com.qq.tac2.jdt.share.AsyncClientException;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.tac2.jdt.share.AsyncClientRuntimeInfo;
import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.server.AccessLogger;
import com.qq.thessian.server.THessianSkeleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Skeleton of the async servlets. A method m whose service has a method
 * boolean tacAsync_m(AsyncClientInfoBox, m's parameters) is called through that method, which may
 * suspend the request; once it ends unsuspended, the box's result (or its exception, as a fault)
 * is the reply. Any other method is invoked and answered at once.
 */
public class AsyncHessianSkeleton extends THessianSkeleton {
	private static final String TAC_ASYNC_PREFIX = "tacAsync_";

	public AsyncHessianSkeleton(Object service, Class apiClass) {
		super(service, apiClass);
	}

	// Saved state of an async call, so that it can be resumed at __executePointer__
	private final class AsyncInvokeInfo implements AsyncClientRuntimeInfo {
		int __executePointer__;
		AbstractHessianInput in;
		AbstractHessianOutput out;
		Method method;
		Method asyncMethod;
		Object[] values;
		Throwable fault;
		long start;
		long readEnd;

		public boolean run(AsyncClientInfoBox __box__) {
			try {
				return tacAsync_invoke(__box__, this);
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new AsyncClientException("async call error: ", e);
			}
		}
	}

	/**
	 * Reads and runs the call that follows the call header already read from in; true while the
	 * call is suspended.
	 */
	public boolean tacAsync_invoke(AsyncClientInfoBox __box__, AbstractHessianInput in, AbstractHessianOutput out)
			throws Throwable {
		AsyncInvokeInfo __asyncvar__ = new AsyncInvokeInfo();
		__box__.setAsyncVariables(__asyncvar__);
		__asyncvar__.in = in;
		__asyncvar__.out = out;
		return tacAsync_invoke(__box__, __asyncvar__);
	}

	private boolean tacAsync_invoke(AsyncClientInfoBox __box__, AsyncInvokeInfo __asyncvar__) throws Throwable {
		if (__asyncvar__.__executePointer__ < 1) {
			__asyncvar__.start = System.currentTimeMillis();
			String methodName = readMethodName(__asyncvar__.in);
			if (!methodName.startsWith("_hessian_getAttribute"))
				__asyncvar__.method = getMethod(methodName);
			if (__asyncvar__.method != null)
				__asyncvar__.asyncMethod = findAsyncMethod(__asyncvar__.method);
			if (__asyncvar__.asyncMethod == null) {
				invoke(__asyncvar__.start, methodName, __asyncvar__.in, __asyncvar__.out);
				return false;
			}
			__asyncvar__.values = readArguments(__asyncvar__.in, __asyncvar__.method);
			__asyncvar__.readEnd = System.currentTimeMillis();
			__asyncvar__.__executePointer__ = 1;
		}

		if (__asyncvar__.__executePointer__ < 2) {
			try {
				__box__.enterAsyncCall();
				AsyncClientRuntimeInfo __ri__ = __box__.getAsyncVariables();
				boolean __asyncflag__;
				if (__ri__ == null) {
					Object[] args = new Object[__asyncvar__.values.length + 1];
					args[0] = __box__;
					System.arraycopy(__asyncvar__.values, 0, args, 1, __asyncvar__.values.length);
					__asyncflag__ = (Boolean) __asyncvar__.asyncMethod.invoke(getService(), args);
				} else {
					__asyncflag__ = __ri__.run(__box__);
				}
				if (__asyncflag__)
					return true;
				__box__.finishAsyncCall();
			} catch (InvocationTargetException e) {
				__asyncvar__.fault = e.getCause();
				__box__.finishAsyncCall();
			} catch (RuntimeException e) {
				__asyncvar__.fault = e;
				__box__.finishAsyncCall();
			} finally {
				__box__.exitAsyncCall();
			}
			__asyncvar__.__executePointer__ = 2;
		}

		long invokeEnd = System.currentTimeMillis();
		Object result = null;
		Throwable fault = __asyncvar__.fault;
		if (fault == null) {
			try {
				result = __box__.getResult();
			} catch (RuntimeException e) {
				fault = e;
			}
		}
		if (fault == null)
			writeReply(__asyncvar__.out, result);
		else
			writeFault(__asyncvar__.out, fault);
		methodEnd(__asyncvar__.start, __asyncvar__.readEnd - __asyncvar__.start, invokeEnd - __asyncvar__.readEnd,
				System.currentTimeMillis() - invokeEnd, __asyncvar__.method, __asyncvar__.values, result,
				fault == null ? AccessLogger.STAUS_SUCCESS : AccessLogger.STAUS_FAIL);
		return false;
	}

	/**
	 * The service's public boolean tacAsync_m(AsyncClientInfoBox, m's parameters), or null.
	 */
	private Method findAsyncMethod(Method method) {
		Class[] types = method.getParameterTypes();
		Class[] asyncTypes = new Class[types.length + 1];
		asyncTypes[0] = AsyncClientInfoBox.class;
		System.arraycopy(types, 0, asyncTypes, 1, types.length);
		try {
			Method m = getService().getClass().getMethod(TAC_ASYNC_PREFIX + method.getName(), asyncTypes);
			return m.getReturnType() == boolean.class ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
