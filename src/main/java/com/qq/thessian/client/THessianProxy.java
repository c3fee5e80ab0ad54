/*
 * Turns calls on a Hessian client proxy into remote calls, choosing a transport on each call.
 * invoke answers equals, hashCode, toString and the counter and metadata methods of the extra
 * proxy interfaces locally. A method with the async prefix whose first argument is an
 * AsyncClientInfoBox goes to asyncInvoke. Other calls go over TCP through AsyncClientManager when
 * useTcpByHttp is set or the service info asks for TCP, and over HTTP in syncInvoke otherwise.
 * Both blocking paths log the outcome with a timing breakdown through the factory, then feed the
 * success and failure counters via afterAddLog.
 */
package com.qq.thessian.client;

import com.qq.asynchessian.nio.ClientLoggerCenter;
import com.qq.asynchessian.nio.FutureManager;
import com.qq.asynchessian.nio.WaitFuture;
import com.qq.jutil.oss.DefaultCallerMethodCounter;
import com.qq.tac2.asyncclient.thessian.AsyncClientManager;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.tac2.jdt.share.AsyncClientRuntimeInfo;
import com.qq.thessian.io.AbstractHessianInput;
import com.qq.thessian.io.HessianProtocolException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class THessianProxy extends HessianProxy {

	/**
	 * Marks an interface method as the async twin of a plain method; asyncInvoke strips it to find
	 * that plain method.
	 */
	private static final String TAC_ASYNC_PREFIX = "tacAsync_";

	private static final Logger log = Logger.getLogger(THessianProxy.class
			.getName());

	/**
	 * Caches the wire name for each method so the overload choice runs once per method; access is
	 * guarded by synchronizing on the map itself, and weak keys let an entry go once its Method is
	 * collected.
	 */
	private WeakHashMap<Method, String> _mangleMap = new WeakHashMap<Method, String>();
	

	/**
	 * Original URL, still holding any tcp= query parameter; getURL, equals, hashCode, toString and
	 * the HTTP log use this form, while the superclass gets the stripped one.
	 */
	private URL _url;
	/**
	 * String form of the original URL, used as the key for AsyncClientManager lookups and sends.
	 */
	private String _urlName;
	/**
	 * Host parsed in the constructor and passed as the host of every log entry.
	 */
	private String host = "";
	private int port;

	// 支持http使用tcp传输
	private boolean useTcpByHttp = false;
	private THessianProxyFactory _factory;

	public boolean isUseTcpByHttp() {
		return useTcpByHttp;
	}

	public void setUseTcpByHttp(boolean useTcpByHttp) {
		this.useTcpByHttp = useTcpByHttp;
	}

	// 调用计数
	private Counters counters = new Counters();

	/**
	 * Per-method success and failure tallies, read through the getOss methods that the proxy also
	 * implements.
	 */
	private DefaultCallerMethodCounter methodCounter = new DefaultCallerMethodCounter();

	THessianProxy(THessianProxyFactory factory, URL url) {
		super(factory, splitHttpUrl(url));
		_factory = factory;
		_url = url;
		_urlName = url.toString();// 原始url
		String httpUrl = splitHttpUrl(url).toString();
		int conon1Index = httpUrl.indexOf(":");
		String protocol = httpUrl.substring(0, conon1Index).toLowerCase();
		// Only host[:port] is kept, so a URL with no path after them parses too.
		httpUrl = httpUrl.substring(protocol.length() + 3).split("[/?#]")[0] + "/";
		int conon2Index = httpUrl.indexOf(":");
		int portEnd = 0;
		if (conon2Index < 0) {
			portEnd = httpUrl.indexOf("/");
			host = httpUrl.substring(0, portEnd);
			port = 80;
		} else {
			host = httpUrl.substring(0, conon2Index);
			portEnd = httpUrl.indexOf("/");
			if (conon2Index != -1) {
				port = Integer.parseInt(httpUrl.substring(conon2Index + 1,
						portEnd));
			}
		}
	}

	// 去掉url参数中的tcp=...，得到http调用用的url
	private static URL splitHttpUrl(URL url) {
		String _urlString = url.toString();
		String urlString = "";

		int point = _urlString.indexOf("?");
		if (point > 0) {
			// Searched only after the ?, so a tcp= inside the path is kept.
			point = _urlString.indexOf("tcp=", point);
			if (point > 0) {
				int point2 = _urlString.indexOf("&", point);
				if (point2 > 0) {
					urlString = _urlString.substring(0, point)
							+ _urlString.substring(point2 + 1);
				} else {
					urlString = _urlString.substring(0, point);
				}
			} else {
				urlString = _urlString;
			}
		} else {
			urlString = _urlString;
		}

		if (urlString.endsWith("&")) {
			urlString = urlString.substring(0, urlString.length() - 1);
		}
		URL httpUrl = null;
		try {
			httpUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// 返回原始url让其调用出错
			return url;
		}
		return httpUrl;
	}

	@Override
	public URL getURL() {
		return _url;
	}

	/**
	 * Placeholder installed before each async send; its run marks the async call as failed, sets
	 * continue-run and returns false.
	 */
	private static final AsyncClientRuntimeInfo empytAsyncVar = new AsyncClientRuntimeInfo() {

		@Override
		public boolean run(AsyncClientInfoBox __box__) {
			__box__.setAsyncCallReturnCode(false);
			__box__.setContinueRun(true);
			return false;
		}
	};

	/**
	 * 异步接口，通过invoke来中转使用
	 * <p>
	 * 去掉方法名前缀和第一个参数(box)，找到原接口方法后异步发送出去
	 * 
	 * @param method
	 * @param box
	 */
	private Object asyncInvoke(Object proxy, Method method, Object[] args,
			AsyncClientInfoBox box) throws Exception {
		box.setAsyncVariables(empytAsyncVar);// 调用前先值空
		box.setContinueRun(false);// 此标志运行中置为true 用于返回调用

		// 重新定义一个args参数传进去
		Object[] argsNew = new Object[args.length - 1];
		for (int i = 0; i < argsNew.length; i++) {
			argsNew[i] = args[i + 1];
		}

		Class<?> cls = method.getDeclaringClass();
		String name = method.getName();
		name = name.substring(TAC_ASYNC_PREFIX.length(), name.length());

		Class<?>[] pts = method.getParameterTypes();
		Class<?>[] ptsNew = new Class[pts.length - 1];
		for (int i = 0; i < ptsNew.length; i++) {
			ptsNew[i] = pts[i + 1];
		}
		// getMethod throws NoSuchMethodException when the declaring interface has no public method
		// with the unprefixed name and the remaining parameter types.
		method = cls.getMethod(name, ptsNew);

		// The box is suspended before the request goes out, and the call returns true at once
		// without waiting for a reply.
		box.suspendRequest();
		AsyncClientManager.sendRequest(_urlName, box, method, argsNew, this);
		box.setAsyncCallReturnCode(true);
		return true;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		long startMinlls = System.currentTimeMillis();
		// status starts at the generic exception code and is advanced step by step, so the code
		// logged in finally shows how far the call got.
		int status = ClientLogger.STAUS_HESSIAN_EXCEPTION; // unknowError
		Object value = null;
		String functionName = method.getName();
		String mangleName;

		synchronized (_mangleMap) {
			mangleName = _mangleMap.get(method);
		}

		// The local methods below return before the cache is filled, so they are checked again on
		// every call; only names that go to the server are cached.
		if (mangleName == null) {
			String methodName = method.getName();
			Class<?>[] params = method.getParameterTypes();

			// Two proxies are equal only when both are backed by a THessianProxy with an equal
			// original URL.
			if (methodName.equals("equals") && params.length == 1
					&& params[0].equals(Object.class)) {
				Object value0 = args[0];
				if (value0 == null || !Proxy.isProxyClass(value0.getClass())
						|| !(Proxy.getInvocationHandler(value0) instanceof THessianProxy))
					return new Boolean(false);
				THessianProxy handler = (THessianProxy) Proxy
						.getInvocationHandler(value0);
				return new Boolean(_url.equals(handler.getURL()));
			} else if (methodName.equals("hashCode") && params.length == 0) {
				return new Integer(_url.hashCode());
			} else if (methodName.equals("getHessianType")) {
				// The first interface is the api passed to the factory's create.
				return proxy.getClass().getInterfaces()[0].getName();
			} else if (methodName.equals("getHessianURL")) {
				return _url.toString();
			} else if (methodName.equals("getHessianSuccCount")) {
				return counters.getSuccess();
			} else if (methodName.equals("getHessianTotalCount")) {
				return counters.getTotal();
			} else if (methodName.equals("getHessianContinuousFailCount")) {
				return counters.getContinuousFail();
			} else if (methodName.equals("getHessianTimeoutCount")) {
				return counters.getTimeout();
			} else if (methodName.equals("getHessianContinuousTimeoutCount")) {
				return counters.getContinuousTimeout();
			} else if (methodName.equals("getHessianSlowTimeout")) {
				return counters.getSlowTimeout();
			} else if (methodName.equals("setHessianSlowTimeout")) {
				// A null timeout leaves the current value unchanged.
				Object value0 = args[0];
				if (value0 != null) {
					int timeout = (Integer) value0;
					counters.setSlowTimeout(timeout);
				}
				return null;
			} else if (methodName.equals("getHessianLastResetTime")) {
				return counters.getLastResetTime();
			} else if (methodName.equals("resetHessianCounters")) {
				counters.reset();
				return null;
			} else if (methodName.equals("toString") && params.length == 0) {
				return "HessianProxy[" + _url + "]";
			} else if (methodName.equals("getOssAllMethodCounter")) {
				return methodCounter.getOssAllMethodCounter();
			} else if (methodName.equals("getOssOneMethodCounter")) {
				Object value0 = args[0];
				if (value0 != null) {
					String mName = (String) value0;
					return methodCounter.getOssOneMethodCounter(mName);
				}

				return null;
			}

			// Without overload support the bare method name is sent; otherwise the superclass's
			// mangleName supplies the name.
			if (!_factory.isOverloadEnabled())
				mangleName = method.getName();
			else
				mangleName = mangleName(method);

			synchronized (_mangleMap) {
				_mangleMap.put(method, mangleName);
			}
		}

		String remark = "";
		if (args != null && args.length > 0) {
			// 先匹配args[0]，再匹配方法名前缀
			if(args[0] instanceof AsyncClientInfoBox
					&& functionName.startsWith(TAC_ASYNC_PREFIX))
				return asyncInvoke(proxy, method, args, ((AsyncClientInfoBox) args[0]));
		}

		// 如果是框架强制使用tcp传输或者真正使用了tcp传输
		if (useTcpByHttp
				|| AsyncClientManager.getServiceInfo(_urlName).isUseTcp()) {
			WaitFuture f = null;
			// startWriteMill equals startMinlls, so serialCost on this path is always 0 and the
			// write time comes from the future instead.
			long startWriteMill = startMinlls;// 把序列化和write的时间

			long serialCost = startWriteMill - startMinlls;

			try {
				// status moves to READ_ERROR once the request is sent and to SUCCESS only after a
				// reply that is not an exception; a null future leaves READ_ERROR, skips the body
				// and makes invoke return null.
				status = ClientLogger.STAUS_SEND_ERROR; // 操作失败
				f = AsyncClientManager.sendRequest(_urlName, null, method, args,
						this, false);
				status = ClientLogger.STAUS_READ_ERROR;
				if (null != f) {

					try {
						// The future may carry an exception object as its result; it is rethrown
						// so the catch blocks below classify it.
						value = f.get();
						if (value instanceof HessianProtocolException) {
							throw (HessianProtocolException) value;
						} else if (value instanceof Exception) {
							throw (Exception) value;
						} else if (value instanceof Throwable) {
							throw (Throwable) value;
						}
						status = ClientLogger.STAUS_SUCCESS;
						return value;
					} finally {
						// Drops the future from FutureManager whether get returns or throws.
						FutureManager.remove(f.getSeq());
					}
				}
			} catch (HessianProtocolException e) {
				String callString = "";
				if (null != f) {
					callString = f.callToString();
				}
				ClientLoggerCenter.info("clientCall Nio HessianProtocolException " + callString + e);
				e.printStackTrace();
				status = ClientLogger.STAUS_HESSIAN_PROTOCOCOL_EXCEPTION;
				remark = e.getMessage();
				throw new HessianRuntimeException(e);
			} catch (IOException e) {
				String callString = "";
				if (null != f) {
					callString = f.callToString();
				}
				ClientLoggerCenter.info("clientCall Nio IOException " + callString + e);
				e.printStackTrace();
				status = ClientLogger.STAUS_HESSIAN_RUNTIME_EXCEPTION;
				remark = e.getMessage();
				throw new HessianRuntimeException(e);
			} catch (Exception e) {
				String callString = "";
				if (null != f) {
					callString = f.callToString();
				}
				ClientLoggerCenter.info("clientCall Nio Exception " + callString + e);
				e.printStackTrace();
				status = ClientLogger.STAUS_HESSIAN_EXCEPTION;
				remark = e.getMessage();
				throw e;
			} catch (Throwable e) {
				String callString = "";
				if (null != f) {
					callString = f.callToString();
				}
				ClientLoggerCenter.info("clientCall Nio Throwable " + callString + e);
				e.printStackTrace();
				status = ClientLogger.STAUS_HESSIAN_THROWABLE;
				remark = e.getMessage();
				throw e;
			} finally {
				// remark starts with NULL_ for a null non-void result, or with the value for
				// numbers and booleans, e.g. 42_.
				if (value == null && method.getReturnType() != void.class) {
					remark = "NULL_" + remark;
				} else if (value instanceof Number || value instanceof Boolean) {
					remark = value + "_" + remark;
				}
				long now = System.currentTimeMillis();
				long costTime = now - startMinlls;
				
				long sendNetCost = -1;
				long unserialCost = -1;
				long respNetCost = -1;
				// The network split needs a received reply: send time is server receive minus
				// client write (e.g. 103 - 100 = 3), response time is client receive minus server
				// send, and unserialization is unserial time minus client receive; without a reply
				// all three stay -1.
				if (null != f && f.getClientReceiveTime()>0) {
					sendNetCost = f.getServiceReceiveTime()
							- f.getClientWriteTime();
					respNetCost =  f.getClientReceiveTime()
							- f.getServiceSendTime();
					unserialCost =  f.getUnserialTime()
							- f.getClientReceiveTime();
				}else{
					unserialCost =  -1 ;
				}

				// 把时间细分
				remark = remark + "_s:" + serialCost + "_w:"
						+ (null != f ? f.getClientWriteCost() : -1) + "_n:" + sendNetCost + "_rn:"
						+ respNetCost + "_us:" + unserialCost;

				// Forced TCP logs the original URL with an _HBN suffix; a service configured for
				// TCP logs its TCP service URL.
				if (useTcpByHttp) {
					_factory.addLog(host, functionName, args, status, costTime,
							remark, _url + "_HBN");
				} else if (AsyncClientManager.getServiceInfo(_urlName)
						.isUseTcp()) {
					_factory.addLog(host, functionName, args, status, costTime,
							remark, AsyncClientManager.getServiceInfo(_urlName)
									.getTcpServiceUrl());
				} 
				// Counters are updated on every outcome, including the failures rethrown above.
				afterAddLog(status, functionName, costTime);
			}
		} else {
			// status and value are passed as starting values; syncInvoke updates its own copies.
			return syncInvoke(method, args, startMinlls, status, value,
					functionName, mangleName);
		}

		return null;
	}

	/**
	 * 预留原有的同步调用接口
	 */
	private Object syncInvoke(Method method, Object[] args, long startMinlls,
			int status, Object value, String functionName, String mangleName)
			throws IOException, Throwable {
		// serialCost here covers everything from the start of invoke up to the send, including the
		// local checks and the name lookup.
		long startWriteMill = System.currentTimeMillis();// 把序列化和write的时间

		long serialCost = startWriteMill - startMinlls;
		long startReadMill = -1;// read的时间

		long writeCost = -1;

		InputStream is = null;
		URLConnection conn = null;
		HttpURLConnection httpConn = null;

		try {
			status = ClientLogger.STAUS_SEND_ERROR; // 操作失败
			// Timing is taken in finally so writeCost is recorded even when sendRequest throws.
			try {
				conn = sendRequest(mangleName, args);
			} finally {
				startReadMill = System.currentTimeMillis();
				writeCost = startReadMill - startWriteMill;
			}

			status = ClientLogger.STAUS_READ_ERROR;

			if (conn instanceof HttpURLConnection) {
				httpConn = (HttpURLConnection) conn;

				// If getResponseCode throws, code stays 500 and the reply is treated as an error.
				int code = 500;

				try {
					// Check the hessian return value
					// by getting the status code
					// Unfortunately, this may cause an exception
					// from the HttpURLConnection
					// so don't try to print out the exception
					// message, because it'll be
					// HttpURLConnection's error, not the
					// hessian error
					code = httpConn.getResponseCode();
				} catch (Exception e) {
				}

				// A non-200 reply has both its input and error streams read into the message;
				// FileNotFoundException becomes a runtime exception, an IOException before any
				// stream opened becomes a protocol exception, and an IOException after one opened
				// keeps the text read so far.
				if (code != 200) {
					StringBuffer sb = new StringBuffer();

					int ch;

					try {
						is = httpConn.getInputStream();

						if (is != null) {
							while ((ch = is.read()) >= 0)
								sb.append((char) ch);

							is.close();
						}

						is = httpConn.getErrorStream();

						// read the hessian error
						if (is != null) {
							while ((ch = is.read()) >= 0)
								sb.append((char) ch);
						}
					} catch (FileNotFoundException e) {
						throw new HessianRuntimeException(String.valueOf(e));
					} catch (IOException e) {
						if (is == null)
							throw new HessianProtocolException(code + ": " + e,
									e);
					}

					if (is != null)
						is.close();

					// Caught by the HessianProtocolException handler below and rethrown wrapped
					// with the method name.
					throw new HessianProtocolException(code + ": "
							+ sb.toString());
				}
			}

			is = conn.getInputStream();

			AbstractHessianInput in = _factory.getHessianInput(is);

			status = ClientLogger.STAUS_HESSIAN_EXCEPTION;

			in.startReply();

			value = in.readObject(method.getReturnType());

			// A streamed result hands the connection and stream to ResultInputStream; nulling them
			// keeps the finally block from closing the stream or disconnecting before the caller
			// reads it.
			if (value instanceof InputStream) {
				value = new ResultInputStream(httpConn, is, in,
						(InputStream) value);
				is = null;
				httpConn = null;
			} else
				in.completeReply();

			status = ClientLogger.STAUS_SUCCESS;
			return value;
		} catch (HessianProtocolException e) {
			ClientLoggerCenter.info("hessian invoke " + method.getName() + " error " + e);
			throw new HessianRuntimeException("m:" + method.getName() + " " + e,
					e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Throwable e) {
				log.log(Level.FINE, e.toString(), e);
			}

			try {
				if (httpConn != null)
					httpConn.disconnect();
			} catch (Throwable e) {
				log.log(Level.FINE, e.toString(), e);
			}
			
			// Unlike the TCP path, _s here is the start timestamp and _c the time before sending;
			// costTime sums only the measured parts, e.g. 2 + 15 + 30 = 47 ms when all three are
			// set.
			String remark = "";

			if (value == null && method.getReturnType() != void.class) {
				remark = "NULL_" + remark;
			} else if (value instanceof Number || value instanceof Boolean) {
				remark = value + "_" + remark;
			}

			long readCost = -1;
			if (startReadMill != -1) {
				readCost = System.currentTimeMillis() - startReadMill;
			}

			long costTime = 0;
			if (serialCost > -1) {
				costTime += serialCost;
			}

			if (writeCost > -1) {
				costTime += writeCost;
			}

			if (readCost > -1) {
				costTime += readCost;
			}

			// 把时间细分
			remark = remark + "_s:" + startMinlls + "_c:" + serialCost
					+ "_w:" + writeCost + "_r:" + readCost;
			_factory.addLog(host, functionName, args, status, costTime, remark,
					_url);
			
			afterAddLog(status, functionName, costTime);
		}
	}

	// 按调用结果更新计数
	public void afterAddLog(int status, String functionName, long costTime) {
		// Only STAUS_SUCCESS counts as success; every other status, including READ_ERROR from a
		// null future, is recorded as a failure.
		if (status == ClientLogger.STAUS_SUCCESS) {
			counters.addSuccess(costTime);
			methodCounter.addOssSuccess(functionName, costTime);
		} else {
			counters.addFailed(costTime);
			methodCounter.addOssFailed(functionName, costTime);
		}
	}
	
	/**
	 * @return THessianProxyFactory
	 */
	public THessianProxyFactory getFactory() {
		return _factory;
	}
}
