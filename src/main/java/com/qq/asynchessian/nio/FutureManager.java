/*
 * Tracks in-flight asynchronous calls by sequence number in one static map and fails any call that
 * outlives its allowed wait. put stores a WaitFuture and registers its seq with a TimeoutDetector,
 * and the first put starts the detector's handler thread. Whoever removes a seq from the map first
 * owns that future: either a caller using remove(seq), or the timeout handler, which then logs the
 * call as timed out and delivers an AsyncThessianException.
 */
package com.qq.asynchessian.nio;

import com.qq.jutil.util.TimeoutDetector;
import com.qq.jutil.util.TimeoutHandler;
import com.qq.tac2.asyncclient.thessian.AsyncThessianException;
import com.qq.thessian.client.ClientLogger;
import com.qq.thessian.client.THessianProxyFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FutureManager {
    static ConcurrentHashMap<Integer, WaitFuture>       futuremap         = new ConcurrentHashMap<Integer, WaitFuture>(4086);    
    static TimeoutDetector<Integer>                     td                = new TimeoutDetector<Integer>();
    static AtomicBoolean                                inited            = new AtomicBoolean(false);
    static Object                                       lock              = new Object();
    static AtomicInteger                                seq               = new AtomicInteger();
    
    /**
     * Starts at 1 and, like any AtomicInteger, wraps to negative values after Integer.MAX_VALUE.
     */
    public static int getNextSeq() {
        return seq.incrementAndGet();
    }
    
    public static WaitFuture remove(int seq) {
        return futuremap.remove(seq);
    }

    public static WaitFuture get(int seq) {
        return futuremap.get(seq);
    }
    
    /**
     * Only when needlog is set, builds a remark from the result, passes host, method, args,
     * status, cost and remark to the proxy's factory, then calls afterAddLog; a null result from a
     * non-void method gives "NULL_", a Number or Boolean gives its text (5 gives "5_"), and
     * anything else gives an empty remark.
     */
    public static void addLog(WaitFuture f, Object returnValue, int status,boolean needlog)
    {
        String functionName = f.getMethod().getName();
    	long now = System.currentTimeMillis();
    	long costTime = now - f.getStartTime();
        if (needlog) 
        {
        	String remark = "";
        	if(returnValue == null && f.getMethod().getReturnType()!= void.class)
        	{
        		remark = "NULL_" + remark;
        	}
        	else if(returnValue instanceof Number || returnValue instanceof java.lang.Boolean)
        	{
        		remark = returnValue + "_" + remark;
        	}
        	addLog(f.getRemoteHost(),f.getMethod().getName(),f.getArgs(),status,now - f.getStartTime(),remark,f.getServiceUrl(),
        	        f.getTHessianProxy() != null ? f.getTHessianProxy().getFactory() : null);
                               
            if(f.getTHessianProxy() != null)
            {
                f.getTHessianProxy().afterAddLog(status, functionName, costTime);
            	}
            }        
    }
    
    /**
     * Drops the record when no factory is known.
     */
    private static void addLog(String host, String functionName , Object[] args,int status,long time,String remark,String serviceUrl,THessianProxyFactory factory)
    {            
		if(factory != null)
		{
		    factory.addLog(host, functionName, args, status, time, remark, serviceUrl);
		}
    }

    public static void put(int seq,WaitFuture future) {
        futuremap.put(seq, future);
        // The seq stays registered with the detector even if a response removes the future first;
        // the handler then finds no map entry and does nothing.
        td.addWithTimeout(seq,future.allowWaiteTimeMill);
        // Double-checked through the AtomicBoolean and lock, so the handler thread is started
        // once, by the first put.
        if(!inited.get())
        synchronized(lock){
            if(!inited.get()){
                inited.set(true);
                td.startHandleThread(new TimeoutHandler<Integer>() {
                    public void handle(Integer o, long expireTime) {
                        if(futuremap.containsKey(o))
                        {
                            long now = System.currentTimeMillis();
                            
                            // containsKey only filters; the null check after remove covers another
                            // thread taking the entry in between.
                            WaitFuture f = futuremap.remove(o);
                            
                            if (null != f ) {
                                long cost = now - f.startTime ;
                                addLog(f ,null, ClientLogger.STAUS_HESSIAN_TIME_OUT, f.isNeedLog());                                

                                // cost is the full wait in ms; secost is the time from startTime
                                // to clientWriteTime.
                                ClientLoggerCenter.info(f.serviceUrl + " " + f.sFuncName +  " timeout , futuremap remove " + o +" cost "+ cost + " secost " + (f.clientWriteTime - f.startTime));
                                // The exception is set before the waiting request is resumed, so
                                // the resumed caller sees it. A blocking call has no box and gets
                                // it through its future.
                                if (null != f.box) {
                                    f.box.setException(new AsyncThessianException("async request timeout."+cost));
                                    f.box.resumeRequest();
                                } else {
                                    f.setFailure(new AsyncThessianException("async request timeout."+cost));
                                }
                            } else {
                                ClientLoggerCenter.info("can not find timeout future " +o);
                            }                             
                            
                        }
                    }
                });
            }
        }
    }

}
