/*
 * Sends each asynchronous remote call as an HTTP POST of encoded invocation bytes through one
 * shared HttpClient, and delivers the decoded result or an exception to the caller's
 * AsyncClientInfoBox. sendRequest registers a RequestInfo with a shared TimeoutDetector and
 * attaches it to the exchange. The response, failure, expiry and detector-timeout callbacks each
 * report only while that info still holds its box, then clear the box so later callbacks do
 * nothing. Commit and send times recorded on the RequestInfo feed the timeout messages and the log
 * remarks, and the host and port parsed from the service URL fill the Host header.
 */
package com.qq.tac2.asyncclient.thessian;

import com.qq.httpclient.client.HttpClient;
import com.qq.httpclient.io.ByteArrayBuffer;
import com.qq.httpclient.util.thread.QueuedThreadPool;
import com.qq.jutil.util.TimeoutDetector;
import com.qq.jutil.util.TimeoutHandler;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.client.ClientLogger;
import com.qq.thessian.client.THessianProxy;
import com.qq.thessian.client.THessianProxyFactory;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 使用httpClient作为底层的异步调用代理类.
 * 
 *
 */
public final class AsyncClientAdapter2
{
	/**
	 * Per-call state shared by the exchange callbacks and the timeout handler; a non-null box
	 * means the call has not yet been reported. beginSendTime and sentTime stay -1 until the
	 * request is committed and fully sent.
	 */
	private final static class RequestInfo{
		Method method;
		AsyncClientInfoBox box;
		Object[] args;
		long beginTime;
		long beginSendTime = -1;
		long sentTime = -1;
		THessianProxy proxy;
		AsyncClientAdapter2 adapter;
		boolean needLog;
		
		RequestInfo(Method method, AsyncClientInfoBox box, Object[] args, long beginTime, THessianProxy proxy, AsyncClientAdapter2 adapter,boolean needLog){
			this.method = method;
			this.box = box;
			this.args = args;
			this.beginTime = beginTime;
			this.proxy = proxy;
			this.adapter = adapter;
			this.needLog = needLog;
		}
		
		boolean isValid(){
			return box != null;
		}
		
		void setNotValid(){
			box = null;
		}
	}

	/**
	 * Created once under lock by the first constructor and shared by every adapter; it hands any
	 * registered call that passes its timeout to RequestInfoTimeoutHandler.
	 */
	private static TimeoutDetector<RequestInfo> td = null;

	/**
	 * Attribute key under which each exchange carries its RequestInfo to the callbacks.
	 */
	private static final String ATTR_REQUEST_INFO = "__ri__";

	private static class RequestInfoTimeoutHandler implements
			TimeoutHandler<RequestInfo> {

		/**
		 * Send timings become ages relative to now, but a -1 is kept to show that phase never
		 * happened. For example, beginTime 1000, beginSendTime 1200, sentTime -1 and now 4000 give
		 * "expire:3000 beginSend:2800 sentTime:-1".
		 */
		public void handle(RequestInfo ri, long expireTime) {
			if (ri.isValid()) {
				AsyncClientInfoBox box = ri.box;
				ri.setNotValid();

				long now = System.currentTimeMillis();
				long beginSendTime = ri.beginSendTime;
				if (ri.beginSendTime != -1) {
					beginSendTime = now - beginSendTime;
				}
				long sentTime = ri.sentTime;
				if (ri.sentTime != -1) {
					sentTime = now - sentTime;
				}
				box.setException(new AsyncThessianException(
						"request timeout. expire:" + (now - ri.beginTime)
								+ " beginSend:" + beginSendTime + " sentTime:"
								+ sentTime));
				box.resumeRequest();
				ri.adapter.addLog(ri,null,ClientLogger.STAUS_HESSIAN_TIME_OUT, ri.needLog);
			}
		}

	}

	/**
	 * Each adapter has its own codec, used both to encode requests and to decode responses.
	 */
	private HessianProCodec clientCodec = new HessianProCodec();

	private String serviceUrl;

	private String host;

	private int port;
	
	/**
	 * Shared by all adapters, and every constructor replaces it through init. The HttpClient takes
	 * whichever pool is set when getHttpClient first builds it.
	 */
	static QueuedThreadPool pool;

	/**
	 * 新建一个异步客户端代理.
	 * 
	 * @param serviceUrl
	 *            服务Url
	 */
	public AsyncClientAdapter2(String serviceUrl) {
		// Uses the same static lock as client creation, so only one detector and one handler
		// thread are started across all adapters.
		synchronized (lock) {
			if (td == null) {
				td = new TimeoutDetector<RequestInfo>();
				td.startHandleThread(new RequestInfoTimeoutHandler());
			}
		}
		this.serviceUrl = serviceUrl;
		// splitUrl must run here, because sendRequest builds the Host header from the host and
		// port it sets.
		splitUrl();
		init();
	}

	/**
	 * 新建一个异步客户端代理.
	 * 
	 * @param serviceUrl
	 *            服务Url
	 * @param maxSessionCount
	 *            最大连接数
	 * @param maxRequestQueueSize
	 *            最大请求排队数
	 */
	public AsyncClientAdapter2(String serviceUrl, int maxSessionCount,
			int maxRequestQueueSize) {
		this(serviceUrl);
	}

	/**
	 * Daemon threads, capped at 128, so the pool alone does not keep the JVM running.
	 */
	private void init(){
		pool = new QueuedThreadPool();
		pool.setMaxThreads(128);
		pool.setDaemon(true);
		pool.setName("HttpClient");
	}
	
	/**
	 * The text after the scheme's "://" has the form host[:port], ended by '/', '?' or '#' if
	 * anything follows. For example "host:8080/svc" gives port 8080, and "host/svc" gives port 80.
	 */
	private void splitUrl() {
		int conon1Index = serviceUrl.indexOf(":");
		// The scheme is everything before the first colon; a URL with no colon makes substring
		// throw.
		String protocol = serviceUrl.substring(0, conon1Index).toLowerCase();

		String post = serviceUrl.substring(protocol.length() + 3).split("[/?#]")[0] + "/";

		int conon2Index = post.indexOf(":");

		int portEnd = 0;
		if (conon2Index < 0) {
			portEnd = post.indexOf("/");
			host = post.substring(0, portEnd);
			port = 80;
		} else {
			host = post.substring(0, conon2Index);
			portEnd = post.indexOf("/");
			if (conon2Index == -1) {
				port = 80;
			} else {
				// The port text lies between the colon and the appended slash; non-numeric text
				// throws NumberFormatException.
				port = Integer.parseInt(post.substring(conon2Index + 1,
						portEnd));
			}
		}
		portEnd = post.lastIndexOf("/");
	}

	/**
	 * Elapsed status and time always go to the proxy's afterAddLog, but the detailed log is sent
	 * to the factory only when needLog is set. The remark starts with "NULL_" for a null non-void
	 * result, or with the value for numbers and booleans, then adds send start, write time and
	 * response time. For example, result 5, beginSendTime 1200, sentTime 1250 and now 1400 give
	 * "5__s:1200_c:-_w:50_r:150".
	 */
	private void addLog(RequestInfo ri, Object returnValue, int status, boolean needLog) {
		String functionName = ri.method.getName();
		long now = System.currentTimeMillis();
		long costTime = now - ri.beginTime;
		if(needLog){
			String remark = "";
			if (returnValue == null && ri.method.getReturnType() != void.class) {
				remark = "NULL" + "_" + remark;
			} else if (returnValue instanceof Number
					|| returnValue instanceof Boolean) {
				remark = returnValue + "_" + remark;
			}
			if (ri != null) {
				remark += "_s:" + ri.beginSendTime + "_c:" + "-" + "_w:"
						+ (ri.sentTime - ri.beginSendTime) + "_r:"
						+ (now - ri.sentTime);
			} else {
				remark += "_s:-_c:-_w:-_r:-";
			}
			addLog(host, ri.method.getName(), ri.args, status, now - ri.beginTime,
					remark, serviceUrl, ri.proxy.getFactory());
		}

		ri.proxy.afterAddLog(status, functionName, costTime);
	}

	/**
	 * Nothing is logged when the proxy has no factory.
	 */
	private static void addLog(String host, String functionName, Object[] args,
			int status, long time, String remark, String serviceUrl,THessianProxyFactory factory) {
		if(factory!=null)factory.addLog(host, functionName, args, status, time, remark, serviceUrl);
	}

	/**
	 * The single HttpClient shared by every adapter, built lazily by getHttpClient.
	 */
	private static HttpClient client = null;
	
	static Object lock = new Object();

	/**
	 * Creates the client under lock on first use and starts it if it is not running. A failed
	 * start is only printed, and the client is still returned. Settings are socket timeout 500,
	 * exchange timeout 5000, idle timeout 1000, one retry, up to 512 connections per address, and
	 * the select-channel connector.
	 */
	public static HttpClient getHttpClient() {

		if (null != client){
			if(!client.isStarted()){
				try {
					client.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return client;
		}
		synchronized(lock){
			if (null == client){
				client = new HttpClient();
				client.setSoTimeout(500);
				client.setTimeout(5000);
				client.setIdleTimeout(1000);
				client.setMaxRetries(1);
				client.setMaxConnectionsPerAddress(512);
				client.setThreadPool(pool);
				client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
			}
		}
		
		if(!client.isStarted()){
			try {
				client.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return client;

	}

	/**
	 * Encodes the call, builds a POST exchange, registers the RequestInfo with the detector and
	 * hands the exchange to the shared client; the result reaches the box later through a
	 * callback. An encoding IOException is rethrown as AsyncThessianException before anything is
	 * registered or sent.
	 */
	public void sendRequest(final AsyncClientInfoBox box,
			final Method method, final Object[] args, int timeout,
			final THessianProxy proxy, final boolean needLog) throws Exception {
		byte[] byteArray = null;

		try {
			byteArray = clientCodec.getInvokeBytes(proxy.getFactory(), method, args);
		} catch (IOException e) {
			throw new AsyncThessianException(method + " getInvokeBytes error ",
					e);
		}

		// Every callback reads its RequestInfo from the exchange attribute set before sending.
		com.qq.httpclient.client.ContentExchange exchange = new com.qq.httpclient.client.ContentExchange() {
			
			// A 200 response is decoded into the result. A decode failure logs 902, and any other
			// status logs 903. resumeRequest sits in finally, so the waiter is woken on every
			// branch. A response after the timeout or expiry already reported the call is dropped.
			protected void onResponseComplete() throws IOException {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				super.onResponseComplete();
				AsyncClientInfoBox box = ri.box;
				if (box == null)
					return;
				Object obj = null;
				try {
					if (this.getResponseStatus() == 200) {
						byte[] bytes = this._responseContent.toByteArray();
						try {
							obj = clientCodec.getReturnValue(ri.proxy.getFactory(), ri.method,
									bytes);
							box.setResult(obj);
							addLog(ri, obj, ClientLogger.STAUS_SUCCESS, ri.needLog);
						} catch (Throwable e) {
							box.setException(new AsyncThessianException(e));
							addLog(ri, obj, ClientLogger.STAUS_HESSIAN_PROTOCOCOL_EXCEPTION, ri.needLog);
						}
					} else {
						box
								.setException(new AsyncThessianException(
										"http server response status: "
												+ this.getResponseStatus()));
						addLog(ri, obj, ClientLogger.STAUS_HESSIAN_EXCEPTION, ri.needLog);
					}
				} finally {
					box.resumeRequest();
					ri.setNotValid();
				}
			}
			
			// Commit time feeds "beginSend" in timeout messages and "_s" in log remarks.
			protected void onRequestCommitted() throws IOException {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				ri.beginSendTime = System.currentTimeMillis();
			}
			
			// Completion of the send feeds "sentTime" in timeout messages and "_w"/"_r" in log
			// remarks.
			protected void onRequestComplete() throws IOException {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				ri.sentTime = System.currentTimeMillis();
			}
			
			// Reports a failed connection as a send error, unless the call was already reported.
			protected void onConnectionFailed(Throwable ex) {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				if (ri.isValid()) {
					AsyncClientInfoBox box = ri.box;
					ri.setNotValid();
					box.setException(new AsyncThessianException(
							"can not send request: ", ex));
					box.resumeRequest();
					addLog(ri, null, ClientLogger.STAUS_SEND_ERROR, ri.needLog);
				}
			}
			
			// Any other exchange error is handled the same way as a failed connection.
			protected void onException(Throwable ex) {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				if (ri.isValid()) {
					AsyncClientInfoBox box = ri.box;
					ri.setNotValid();
					box.setException(new AsyncThessianException(
							"can not send request: ", ex));
					box.resumeRequest();
					addLog(ri, null, ClientLogger.STAUS_SEND_ERROR, ri.needLog);
				}
			}
			
			// Expiry from the client's own exchange timeout, reported with the same time-out
			// status as the detector but a "request expire" message.
			protected void onExpire() {
				RequestInfo ri = (RequestInfo) this
						.getAttribute(ATTR_REQUEST_INFO);
				if (ri.isValid()) {
					AsyncClientInfoBox box = ri.box;
					ri.setNotValid();
					
					long now = System.currentTimeMillis();
					long beginSendTime = ri.beginSendTime;
					if (ri.beginSendTime != -1) {
						beginSendTime = now - beginSendTime;
					}
					long sentTime = ri.sentTime;
					if (ri.sentTime != -1) {
						sentTime = now - sentTime;
					}
					box.setException(new AsyncThessianException(
							"request expire:" + (now - ri.beginTime) + " beginSend:"
									+ beginSendTime + " sentTime:"
									+ sentTime));
					box.resumeRequest();
					ri.adapter.addLog(ri, null, ClientLogger.STAUS_HESSIAN_TIME_OUT, ri.needLog);
				}
			}
		};
		exchange.setMethod("POST");
		exchange.setRequestContent(new ByteArrayBuffer(byteArray));

		exchange.setURL(serviceUrl);
		exchange.setVersion("HTTP/1.1");
		// The Host header is built from the parsed host and port, for example "h:80" when the URL
		// gives no port.
		exchange.addRequestHeader("HOST", host + ":" + port);
		exchange.addRequestHeader("User-Agent", "thessian asyncClient");

		long now = System.currentTimeMillis();
		RequestInfo ri = new RequestInfo(method, box, args, now, proxy, this, needLog);
		// The detector's clock starts here, separate from the client's exchange timeout; the first
		// of the two to fire reports the call.
		td.addWithTimeout(ri, timeout);
		exchange.setAttribute(ATTR_REQUEST_INFO, ri);
		// The attribute is set before send, so callbacks running on the client's threads find the
		// RequestInfo.
		getHttpClient().send(exchange);
	}

}
