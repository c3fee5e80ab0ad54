/*
 * Sends asynchronous Hessian calls over pooled TCP sessions and handles the session events for
 * them. sendNioRequest encodes a call, pairs a WaitFuture with a fresh sequence number, registers
 * it in FutureManager and writes the request. messageSent then records write timing against that
 * future. messageReceived passes each response to one shared RevicedMsgHandler, which finds the
 * future by the same sequence number and completes it. The codec is static and is also read by
 * that handler's worker.
 */
package com.qq.tac2.asyncclient.thessian;

import com.qq.asynchessian.nio.ClientLoggerCenter;
import com.qq.asynchessian.nio.ClientSessionFactory;
import com.qq.asynchessian.nio.ClientSessionHandler;
import com.qq.asynchessian.nio.FutureManager;
import com.qq.asynchessian.nio.WaitFuture;
import com.qq.asynchessian.nio.codec.ClientCodeFactory;
import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.filter.codec.ProtocolCodecFactory;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.client.ClientLogger;
import com.qq.thessian.client.THessianProxy;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 
 * 客户端连接适配实现
 */
public class AsyncLongClientAdapter implements ClientSessionHandler {
	static ClientSessionFactory sessionFactory = null;
	/**
	 * Static so the response worker decodes return values with the same codec instance that
	 * encoded the requests.
	 */
	public static HessianProCodec clientCodec = new HessianProCodec();
	RevicedMsgHandler msgHandler = new RevicedMsgHandler();
	/**
	 * Minimum connection count, applied to a host:port the first time a request targets it.
	 */
	int connNum = 12;

	public AsyncLongClientAdapter() {
		ProtocolCodecFactory cf = new ClientCodeFactory();
		sessionFactory = new ClientSessionFactory("tcp", this, cf);
		ClientLoggerCenter.info("myMina Client HeTPro create ClientSessionFactory , connNum "
				+ connNum);
	}

	/**
	 * Holds the host:port keys whose minimum connection count is already set, so later requests to
	 * them skip that call.
	 */
	CopyOnWriteArraySet<String> initSizeSet = new CopyOnWriteArraySet<String>();

	public WaitFuture sendNioRequest(AsyncClientInfoBox box,
			String serivceHost, int servicePort, String serviceName,
			String serviceUrl, Method method, Object[] args, int timeout,
			THessianProxy proxy, boolean needLog) throws Exception {
		byte[] byteArray = null;
		try {
			byteArray = clientCodec.getInvokeBytes(proxy.getFactory(), method,
					args);
		} catch (IOException e) {
			// Encoding failures reach the caller as an exception before any sequence number or
			// future exists.
			throw new AsyncThessianException(method + " getInvokeBytes error ",
					e);
		}
		// The sequence number links request, future and response; the response worker finds the
		// future by it.
		int seq = FutureManager.getNextSeq();
		HessianRequest request = new HessianRequest(seq, serviceName, true,
				byteArray);
		WaitFuture f = new WaitFuture(seq, box, method, args, serivceHost,
				servicePort, timeout);
		f.setNeedLog(needLog);
		f.setTHessianProxy(proxy);
		f.setServiceUrl(serviceUrl);
		f.setSFuncName(method.getName());
		if (!initSizeSet.contains(serivceHost + ":" + servicePort)) {
			sessionFactory.setMinConnSize(connNum, serivceHost, servicePort);
			initSizeSet.add(serivceHost + ":" + servicePort);
			ClientLoggerCenter.info("set " + serivceHost + ":" + servicePort
					+ " set connNum " + connNum);
		}
		IoSession session = sessionFactory.getSocketSession(serivceHost,
				servicePort);
		// With no session, nothing is written: the call fails at once, logged as 905 like a refused
		// HTTP call, through the box or else through the returned future.
		if (null != session) {
			// The future is registered before the write, so even a very fast response finds it.
			FutureManager.put(f.getSeq(), f);
			// Stamped before writing; messageSent turns this time into a write cost.
			f.setClientWriteTime(System.currentTimeMillis());
			session.write(request);
		} else {
			AsyncThessianException e = new AsyncThessianException("can not send request: no session to "
					+ serivceHost + ":" + servicePort);
			if (null != box) {
				box.setException(e);
				FutureManager.addLog(f, null, ClientLogger.STAUS_SEND_ERROR, needLog);
				box.resumeRequest();
			} else {
				f.setFailure(e);
			}
		}
		return f;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
		ClientLoggerCenter.error("sessionOperation: " + session + " error "
				+ cause, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		HessianResponse resp = (HessianResponse) message;
		resp.sessionInfo = session.toString();
		resp.setClientReceiveTime(System.currentTimeMillis());
		// Decoding and completion of the future happen on the handler's worker thread; here only
		// the session and arrival time are stamped.
		msgHandler.receiveMsg(resp);
	}

	@Override
	public void messageSent(IoSession session, Object message) { // 请求已经发送
		long now = System.currentTimeMillis();
		HessianRequest request = (HessianRequest) message;
		// If no future is registered under this sequence, timing is skipped.
		WaitFuture f = FutureManager.get(request.seq);
		if (null != f) {
			// Example: write time 1000 set before the write and a send at 1003 give a write cost
			// of 3, and the write time then becomes 1003.
			f.setClientWriteCost(now - f.getClientWriteTime());
			f.setClientWriteTime(now);
		}
	}

	public void sessionClosed(IoSession session) {
		ClientLoggerCenter.info("sessionOperation: " + session + " closed");
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
	}

	@Override
	public void sessionOpened(IoSession session) {
	}

}
