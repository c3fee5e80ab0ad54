/*
 * Takes decoded Hessian requests from a MINA session and hands each one to the thread pool
 * registered under the request's serverName. Static maps keyed by that name hold the pools, their
 * queues, the AsyncHessianProcess serving each name and per-name counters. Servlets fill these
 * maps at init through registerProcess, initThreadPool and initResinThreadPool. A request whose
 * pool is missing or rejects the task gets a fault reply from sendThrowable when it asks for a
 * reply. A static task on one scheduled thread snapshots the received and finished counts every
 * second.
 */
package com.qq.thessian.server.asynctcp;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.service.IoHandler;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.thessian.io.SerializerFactory;
import com.qq.thessian.server.HessianServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncTessianHandler implements IoHandler{
	
	
	private static final Logger logger = Logger.getLogger("myMina");
	
	static int threadMode=0;
	
	
	
	static ConcurrentHashMap<String,ThreadPoolExecutor> ThreadPoolMap=new ConcurrentHashMap<String,ThreadPoolExecutor>();
	static ConcurrentHashMap<String,BlockingQueue<Runnable>> taskQueueMap=new ConcurrentHashMap<String,BlockingQueue<Runnable>>();
	
	static ConcurrentHashMap<String,AsyncHessianProcess> HessianProcesses=new ConcurrentHashMap<String,AsyncHessianProcess>();

	/**
	 * Calls in progress per name, raised by incrementHandlingCount and lowered by
	 * decrementHandlingCount.
	 */
	static ConcurrentHashMap<String,AtomicInteger> serviceCounterMap=new ConcurrentHashMap<String,AtomicInteger>();
	static ConcurrentHashMap<String,AtomicLong> serviceAccessCounterMap=new ConcurrentHashMap<String,AtomicLong>();
	/**
	 * Handling limit per name, set by initResinThreadPool and setServerMaxHandingCount.
	 */
	static ConcurrentHashMap<String,Integer> serviceMaxHandingMap=new ConcurrentHashMap<String,Integer>();

	/**
	 * Time of the last printStatus output, used to keep that output to at most once every 30000
	 * ms.
	 */
	static AtomicLong lastPrintTime=new AtomicLong();
		
	static Object threadPoolLock=new Object();
	static boolean threadPoolInited=false;
	
	
	static AtomicLong receivedCount=new AtomicLong();
	static AtomicLong handlerEndCount=new AtomicLong();
	
	/**
	 * Snapshot values written only by the monitor task, used to get the change since its previous
	 * run.
	 */
	static long lastReceivedCount=0;
	static long lastHandlerEndCount=0;
	
	private static volatile ScheduledExecutorService taskExecutor;
	
	static {
		taskExecutor = Executors.newScheduledThreadPool(1);
		
		// First runs 1000 ms after class load and then 1000 ms after each run ends. For example,
		// 120 received now and 100 before gives "receivedCount:120 20".
		taskExecutor.scheduleWithFixedDelay(new Runnable(){
			

			
			public void run() {
				long receivedC=receivedCount.get();
				long handlerEndC=handlerEndCount.get();
				
				
				String info="Monitor receivedCount:"+receivedC+" "+(receivedC-lastReceivedCount)
				+" handlerEndCount:"+handlerEndC+" "+(handlerEndC-lastHandlerEndCount);
				
				lastReceivedCount=receivedC;
				lastHandlerEndCount=handlerEndC;
			}
			
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}
	
	
	/**
	 * A later registration under the same name replaces the earlier process.
	 */
	public static void registerProcess(String homeName,AsyncHessianProcess _process){
		  HessianProcesses.put(homeName, _process);
		  logger.info("myMina Service TH  register "+homeName+" process");
	}
	

	/**
	 * Calling again for a name resets its counters to zero.
	 */
	public static void initResinThreadPool(String homeName,int maxHanding){
		  serviceCounterMap.put(homeName, new AtomicInteger());
		  serviceAccessCounterMap.put(homeName, new AtomicLong());
		  serviceMaxHandingMap.put(homeName, maxHanding);
		  logger.info("myMina Service TH  init resinThreadPool "+homeName+" for "+maxHanding);
	}
	
	/**
	 * The pool adds threads beyond corePoolSize only when the bounded queue is full, and rejects
	 * tasks once both the queue and maximumPoolSize are full. That rejection reaches
	 * messageReceived as RejectedExecutionException.
	 */
	public static void initThreadPool(String homeName,int corePoolSize,int maximumPoolSize,long keepAliveTime,int taskQueueMaxSize){
		
				
			ArrayBlockingQueue taskQueue=new ArrayBlockingQueue(taskQueueMaxSize);
		    taskQueueMap.put(homeName,taskQueue);
			
			ThreadPoolExecutor pool=new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, taskQueue);
			ThreadPoolMap.put(homeName, pool);
			logger.info("myMina Service TH  init threadPool "+homeName+" for "+
					corePoolSize+","+maximumPoolSize+","+
					keepAliveTime+","+taskQueueMaxSize);

	}
	
	

	public void sessionOpened(IoSession session) {
		logger.info("----------------myMina Service TH Session "+session+" OPENED");
	}

	public void sessionClosed(IoSession session) {
		logger.info("myMina Service TH Session"+session+" CLOSED");
		
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		logger.error("myMina Service TH Session "+session+" error :"+cause);
	}


	/**
	 * Stops the static monitor scheduler, which every handler instance shares.
	 */
	public void shutDown() {
		taskExecutor.shutdown();
	}
	
	/**
	 * Names never passed to initResinThreadPool are ignored.
	 */
	public static void incrementHandlingCount(String serverName ){
		if(serviceCounterMap.containsKey(serverName)){
			serviceCounterMap.get(serverName).incrementAndGet();
		}
	}
	
	/**
	 * The global finished count rises on every call, even for an unregistered name.
	 */
	public static void decrementHandlingCount(String serverName ){
		handlerEndCount.incrementAndGet();
		if(serviceCounterMap.containsKey(serverName)){
			serviceCounterMap.get(serverName).decrementAndGet();
		}

	}
	
	/**
	 * Only names already set up by initResinThreadPool are updated; for an unknown name a hint to
	 * check the config is logged.
	 */
	public static void setServerMaxHandingCount(String serverName ,int maxCount){
		if(serviceMaxHandingMap.containsKey(serverName)){
			serviceMaxHandingMap.put(serverName, maxCount);
			logger.info("set "+serverName+" maxHanding count : "+maxCount);
		}else{
			logger.info("myMina Service TH can not find server "+serverName+" , check config file");
		}
	}
	
	/**
	 * Stamps the receive time and runs the request on its name's pool; every failure ends in a
	 * fault reply, not in an exception to MINA.
	 */
	public void messageReceived(IoSession session, Object message) {
		
		logger.info("--------------------------------AsyncTessianHandler messageReceived");
		
		receivedCount.incrementAndGet();
		
		HessianRequest request=(HessianRequest)message;
		
		request.setReceiveTime(System.currentTimeMillis());
		
		try{
			String serverName=request.serverName;
			ThreadPoolExecutor pool=ThreadPoolMap.get(serverName);
			if(null!=pool){
				try{
					pool.execute(new AsyncHessianMsgHandler(pool,session, request));
				}catch(RejectedExecutionException ex){
					ex.printStackTrace();
					logger.info(request.serverName+" submit task RejectedExecutionException "+ex);
					sendThrowable(session,request,new RejectedExecutionException(serverName+" service is busy "));
				}catch(Exception ex){
					ex.printStackTrace();
					logger.info(request.serverName+" submit task Exception "+ex);
					sendThrowable(session,request,ex);
				}catch(Throwable ex){
					ex.printStackTrace();
					logger.info(request.serverName+" submit task Throwable "+ex);
					sendThrowable(session,request,ex);
				}
			}
			else{
				logger.error("myMina Service TH ERROR, not exits "+request.serverName+" threadPool");
				sendThrowable(session,request,new IllegalArgumentException("not exits "+serverName+" threadPool"));
			}
		}catch(RejectedExecutionException ex){
			logger.info("myMina Service TH "+request.serverName+" submit task RejectedExecutionException "+ex);
			sendThrowable(session,request,ex);
		}catch(Exception ex){
			logger.info("myMina Service TH "+request.serverName+" submit task Exception "+ex);
			sendThrowable(session,request,ex);
		}catch(Throwable ex){
			logger.info("myMina Service TH "+request.serverName+" submit task Throwable "+ex);
			sendThrowable(session,request,ex);
		}
		
	}
	
	/**
	 * At most once every 30000 ms, logs each registered name's counters. Every name in
	 * HessianProcesses must also have been passed to initResinThreadPool, because get returns null
	 * for a missing name.
	 */
	private void printStatus(){
		final int PrintInterval=30*1000;
		
		
		long now=System.currentTimeMillis();

		if(now-lastPrintTime.get()>PrintInterval){
			lastPrintTime.set(now);
			
			
			for (String key : HessianProcesses.keySet()) {
				  int counter=serviceCounterMap.get(key).get();
				  long accessCounter=serviceAccessCounterMap.get(key).get();
				  
				  
				  logger.info(key+" accessCounter:"+accessCounter+" ,handing:"+counter);
				  
				  
			}
			
		}
		
		
	}
	
	
	
	/**
	 * Builds a fault reply only when the request wants one. The request body is read again so the
	 * registered process can write the fault; a name with no process gets a plain fault. The reply
	 * keeps seq and serverName so the caller can match it, and errors are only logged.
	 */
	private void sendThrowable(IoSession session,HessianRequest request,Throwable ex){
		if(request.needReply){
			try{
				InputStream is=new ByteArrayInputStream(request.body);
				ByteArrayOutputStream os=new ByteArrayOutputStream();
				
				AsyncHessianProcess process = HessianProcesses.get(request.serverName);
				if (null != process) {
					process.handlerFault(is, os, ex);
				} else {
					// No process serves the name: the fault is written plainly.
					HessianServlet.writeFault(os, new SerializerFactory(), ex);
				}
				
				
				
				byte[] replyBuf=os.toByteArray();
				
				HessianResponse response=new HessianResponse();
				response.seq=request.seq;
				response.serverName=request.serverName;
				response.body=replyBuf;
				
				response.setReceiveTime(request.getReceiveTime());
				response.setSendTime(System.currentTimeMillis());
				
				session.write(response);
			}catch(java.lang.Exception e){
				e.printStackTrace();
				logger.error(e.toString(),e);
			}catch(java.lang.Throwable e){
				e.printStackTrace();
				logger.error(e.toString(),e);
			}
			
		}
		
	}
	
	public static AsyncHessianProcess getHessianProcess(String serverName){
		return HessianProcesses.get(serverName);
	}

	public void messageSent(IoSession session, Object message) {
		
	}

	public void sessionCreated(IoSession session) {
		
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		logger.info(session+"  idle:"+status);
	}

	public static int getThreadMode() {
		return threadMode;
	}

	public static void setThreadMode(int threadMode) {
		AsyncTessianHandler.threadMode = threadMode;
		logger.info("myMina Service TH  set threadmode is  "+AsyncTessianHandler.threadMode);
	}

}
