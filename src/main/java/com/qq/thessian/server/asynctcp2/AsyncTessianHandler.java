/*
 * Handles MINA acceptor events by logging session open, close, idle and errors, and by counting
 * received messages and stamping each decoded HessianRequest with its receive time. All state is
 * static and shared by every handler instance. A single-thread scheduler started at class load
 * runs a monitor task once a second that computes per-interval deltas of receivedCount and
 * handlerEndCount. initThreadPool creates the shared worker pool, and shutDown stops both the
 * scheduler and that pool.
 */
package com.qq.thessian.server.asynctcp2;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.service.IoHandler;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @Description:
 * 增加mina的session管理, create/open/close等提供监视
 */

public class AsyncTessianHandler implements IoHandler{
    private static Logger logger = Logger.getLogger("myMina");
	/**
	 * Null until initThreadPool runs. Each call to initThreadPool replaces the previous pool
	 * without shutting it down.
	 */
	static	ThreadPoolExecutor pool;
	static AtomicLong lastPrintTime = new AtomicLong();
	static Object threadPoolLock = new Object();
	static boolean threadPoolInited = false;
	static AtomicLong receivedCount = new AtomicLong();
	static AtomicLong handlerEndCount = new AtomicLong();
	/**
	 * Plain longs, because only the single monitor thread reads and writes them.
	 */
	static long lastReceivedCount = 0;
	static long lastHandlerEndCount = 0 ;
	private static volatile ScheduledExecutorService taskExecutor = Executors.newScheduledThreadPool(1);
	static {
		// Runs 1000 ms after class load and then 1000 ms after each run ends. If receivedCount is
		// 150 now and was 100 last time, the delta is 50.
		taskExecutor.scheduleWithFixedDelay(new Runnable(){
			public void run(){
				long receivedC = receivedCount.get();
				long handlerEndC = handlerEndCount.get();
				String info = "Monitor receivedCount:"+receivedC+" "+(receivedC-lastReceivedCount)+" handlerEndCount:"+handlerEndC+" "+(handlerEndC-lastHandlerEndCount);
				lastReceivedCount = receivedC;
				lastHandlerEndCount = handlerEndC;
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	
	
	}
	/**
	 * keepAliveTime is in milliseconds. The queue holds at most taskQueueMaxSize tasks, and that
	 * value must be at least 1 or ArrayBlockingQueue throws. Once the queue is full and
	 * maximumPoolSize threads are busy, the default policy rejects new tasks with
	 * RejectedExecutionException.
	 */
	public static void initThreadPool(String homeName,int corePoolSize,int maximumPoolSize,long keepAliveTime,int taskQueueMaxSize){
		
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(taskQueueMaxSize);

		pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,queue);

		logger.info("myMina Service TH  init threadPool "+homeName+" for "+corePoolSize+","+maximumPoolSize+","+keepAliveTime+","+taskQueueMaxSize);

	}

	public void sessionOpened(IoSession session) {	 
		logger.info("----------------myMina Service TH Session "+session+" OPENED");
	}
	
	@Override
	public void sessionClosed(IoSession session) {
		logger.info("myMina Service TH Session"+session+" CLOSED");	
	}


	public void exceptionCaught(IoSession session, Throwable cause) {
        logger.error("myMina Service TH Session "+ session +" error :"+cause);	
	}

	/**
	 * taskExecutor is static, so one shutDown stops the monitor for every handler in the class
	 * loader, and nothing restarts it. The pool finishes queued tasks but accepts no new ones.
	 */
	public void shutDown(){
		taskExecutor.shutdown();
		if (null != pool) {
			pool.shutdown();
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		
		logger.info("--------------------------------AsyncTessianHandler messageReceived");
		receivedCount.incrementAndGet();
		// The cast relies on the codec filter producing HessianRequest objects.
		HessianRequest request = (HessianRequest)message;

		// Wall-clock milliseconds at the moment the handler receives the decoded message.
		request.setReceiveTime(System.currentTimeMillis());
		
	}

	@Override
	public void messageSent(IoSession session, Object message) {
	
		
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		logger.info(session+"  idle:"+status);
	}
	
}
