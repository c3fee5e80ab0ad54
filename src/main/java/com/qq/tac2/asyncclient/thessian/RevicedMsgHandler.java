/*
 * Buffers incoming responses and completes their waiting futures on one background thread.
 * receiveMsg queues each response, wakes the worker and starts it on first use. The worker drains
 * the queue, removes each response's future by sequence number and decodes the body. It then hands
 * the value or error to the box if there is one, or else to the future.
 */
package com.qq.tac2.asyncclient.thessian;

import com.qq.asynchessian.nio.ClientLoggerCenter;
import com.qq.asynchessian.nio.FutureManager;
import com.qq.asynchessian.nio.WaitFuture;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.thessian.client.ClientLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class RevicedMsgHandler {
	boolean handReceiveMsg = true;
	/**
	 * Counts queued responses: incremented on each add, decremented on each poll.
	 */
	AtomicInteger receiveBufferCount = new AtomicInteger();
	private ConcurrentLinkedQueue<HessianResponse> receiveBuffer = new ConcurrentLinkedQueue<HessianResponse>();
	AtomicBoolean inited = new AtomicBoolean(false);
	Thread worker = new Thread(new CallbackWorker());
	Object lock = new Object();

	public void receiveMsg(HessianResponse msg) {
		receiveBuffer.add(msg);
		receiveBufferCount.incrementAndGet();
		synchronized (receiveBuffer) {
			receiveBuffer.notifyAll();
		}
		// The check repeated under the lock keeps two concurrent first calls from both starting
		// the worker; Thread.start on a started thread throws.
		if (!inited.get()) {
			synchronized (lock) {
				if (!inited.get()) {
					inited.set(true);
					worker.start();
				}
			}

		}
	}

	class CallbackWorker implements Runnable {

		@Override
		public void run() {
			while (handReceiveMsg) {
				synchronized (receiveBuffer) {
					while (receiveBuffer.isEmpty()) {
						try {
							// Rechecks the queue at least every 50 ms even when no notify arrives.
							receiveBuffer.wait(50);
						} catch (InterruptedException e) {
							// An interrupt ends the worker thread.
							return;
						}
					}
				}
				while (handReceiveMsg && !receiveBuffer.isEmpty()) {
					HessianResponse resp = receiveBuffer.poll();
					while (null != resp) {
						receiveBufferCount.decrementAndGet();
						try {
							// Removing the future means a sequence is completed at most once.
							WaitFuture f = FutureManager.remove(resp.getSeq());
							if (null != f) {
								f.setServiceSendTime(resp.getSendTime());
								f.setServiceReceiveTime(resp.getReceiveTime());
								f.setClientReceiveTime(resp
										.getClientReceiveTime());
								Object obj = null;
								try {
									obj = AsyncLongClientAdapter.clientCodec
											.getReturnValue(f.getTHessianProxy()
													.getFactory(),
													f.getMethod(), resp.body);
									f.setUnserialTime(System
											.currentTimeMillis());
									if (null != f.getBox()) {
										f.getBox().setResult(obj);
									} else {
										f.setResult(obj);
									}
									FutureManager.addLog(f, obj, ClientLogger.STAUS_SUCCESS,
											f.isNeedLog());
								} catch (Throwable e) {
									if (null != f.getBox()) {
										f.getBox().setException(
												new AsyncThessianException(e));
									} else {
										f.setFailure(new AsyncThessianException(
												e));
									}
									FutureManager.addLog(f, obj, ClientLogger.STAUS_HESSIAN_PROTOCOCOL_EXCEPTION,
											f.isNeedLog());
								}
								// The box is resumed after both success and failure.
								if (null != f.getBox()) {
									f.getBox().resumeRequest();
								}
							} else {
								// An unmatched response is only logged, with two timing
								// differences taken from its timestamps.
								ClientLoggerCenter.info(resp.sessionInfo+" "+ resp.getServerName()
										+ " resp " + resp.seq
										+ " can not find future, hanTime "
										+ (resp.getReceiveTime() - resp
												.getSendTime()) + " resNetTime "
										+ (System.currentTimeMillis() - resp
												.getSendTime()));
							}
						} catch (Exception e) {
							// A failure on one response is printed, and the loop goes on with the
							// next one.
							e.printStackTrace();
						}
						resp = receiveBuffer.poll();
					}
				}
			}
		}
	}
}
