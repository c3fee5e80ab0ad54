/*
 * MINA handler that dispatches each decoded HessianRequest to a thread pool chosen by the
 * request's service name. Static maps keyed by that name hold each service's process, executor,
 * task queue and handling counters. THessianServlet.init fills them through registerProcess,
 * initThreadPool and initResinThreadPool, and they must be present before requests for the name
 * arrive, or the request gets a fault reply. messageReceived submits a HessianMsgHandler to the
 * pool. When submission fails, sendThrowable writes a fault reply built by the service's own
 * process. A static scheduled task checks the TCP bind every second and takes the change in
 * receive and completion counts since its last run.
 */
package com.qq.thessian.server;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.service.IoHandler;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.thessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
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

public class TessianHandler implements IoHandler {
    private static Logger logger = Logger.getLogger("myMina");
    /**
     * Only stored, logged and returned in this class.
     */
    static int threadMode = 0;
    /**
     * Each executor here runs off the queue stored under the same name in taskQueueMap.
     */
    static ConcurrentHashMap<String, ThreadPoolExecutor> ThreadPoolMap = new ConcurrentHashMap<String, ThreadPoolExecutor>();
    static ConcurrentHashMap<String, BlockingQueue<Runnable>> taskQueueMap = new ConcurrentHashMap<String, BlockingQueue<Runnable>>();
    static ConcurrentHashMap<String, HessianProcess> HessianProcesses = new ConcurrentHashMap<String, HessianProcess>();
    /**
     * Calls currently being handled per service. Only names passed to initResinThreadPool have an
     * entry; the increment and decrement methods ignore other names.
     */
    static ConcurrentHashMap<String, AtomicInteger> serviceCounterMap = new ConcurrentHashMap<String, AtomicInteger>();
    static ConcurrentHashMap<String, AtomicLong> serviceAccessCounterMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Per-service handling limit; setServerMaxHandingCount only updates names already present.
     */
    static ConcurrentHashMap<String, Integer> serviceMaxHandingMap = new ConcurrentHashMap<String, Integer>();
    static AtomicLong lastPrintTime = new AtomicLong();
    static Object threadPoolLock = new Object();
    static boolean threadPoolInited = false;

    /**
     * Incremented once for every message received, before dispatch is tried.
     */
    static AtomicLong receivedCount = new AtomicLong();

    /**
     * Incremented by each decrementHandlingCount call, including for unknown service names.
     */
    static AtomicLong handlerEndCount = new AtomicLong();

    /**
     * Written only by the monitor task, which runs on a single-thread scheduler with a fixed
     * delay, so runs never overlap.
     */
    static long lastReceivedCount = 0;
    static long lastHandlerEndCount = 0;

    private static volatile ScheduledExecutorService taskExecutor = Executors.newScheduledThreadPool(1);

    static {
        // First runs 1000 ms after class loading, then 1000 ms after each run ends. A
        // receivedCount of 5200 against a previous 5000 gives a delta of 200.
        taskExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!HessianAcceptorListen.getBindSuccess()) {
                    logger.error("ERROR, hessianTcp bind failed at " + HessianAcceptorListen.getBindHost() + ":" + HessianAcceptorListen.getBindPort());
                }
                long receivedC = receivedCount.get();
                long handlerEndC = handlerEndCount.get();
                String info = "Monitor receivedCount:" + receivedC + " " + (receivedC - lastReceivedCount) + " handlerEndCount:" + handlerEndC + " " + (handlerEndC - lastHandlerEndCount);
                lastReceivedCount = receivedC;
                lastHandlerEndCount = handlerEndC;
            }
        },1000,1000,TimeUnit.MILLISECONDS);
    }

     /**
      * A later registration under the same name replaces the earlier process.
      */
     public static void registerProcess(String homeName, HessianProcess _process) {
        HessianProcesses.put(homeName, _process);
        logger.info("myMina Service TH  register " + homeName + " process");
    }

    /**
     * Calling this again for a name resets its counters to zero and replaces its limit.
     */
    public static void initResinThreadPool(String homeName,int maxHanding){
        serviceCounterMap.put(homeName,new AtomicInteger());
        serviceAccessCounterMap.put(homeName,new AtomicLong());
        serviceMaxHandingMap.put(homeName, maxHanding);
        logger.info("myMina Service TH  init resinThreadPool " + homeName + " for " + maxHanding);
    } 
    
    /**
     * With a bounded ArrayBlockingQueue, ThreadPoolExecutor starts threads beyond the core size
     * only when the queue is full. With 16/64/1000, tasks queue behind 16 threads until 1000 are
     * waiting, then up to 64 threads run, and after that execute throws
     * RejectedExecutionException.
     */
    public static void initThreadPool(String homeName, int corePoolSize, int maximumPoolSize, long keepAliveTime,int taskQueueMaxSize) {
         ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(taskQueueMaxSize);
         taskQueueMap.put(homeName, queue);
         ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
         ThreadPoolMap.put(homeName, pool);
         logger.info(" myMina Service TH  init threadPool " + homeName + " for " + corePoolSize + "," + maximumPoolSize + "," + keepAliveTime + "," + taskQueueMaxSize);
    }

    @Override
    public void sessionOpened(IoSession session) {
        logger.info("myMina Service TH Session " + session + " OPENED");
    }
    @Override
    public void sessionClosed(IoSession session) {
        logger.info("myMina Service TH Session" + session + " CLOSED");
    }
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        logger.error("myMina Service TH Session " + session + " error :" + cause);
    }

    public void shutDown() {
    }

    /**
     * Names without an entry in serviceCounterMap are ignored.
     */
    public static void incrementHandlingCount(String serverName) {
        if (serviceCounterMap.containsKey(serverName)) {
            serviceCounterMap.get(serverName).incrementAndGet();
        }
    }

    /**
     * The global end count is bumped even when the name is unknown.
     */
    public static void decrementHandlingCount(String serverName) {
        handlerEndCount.incrementAndGet();
        if (serviceCounterMap.containsKey(serverName)) {
            serviceCounterMap.get(serverName).decrementAndGet();
        }
    }

    /**
     * Only names already set up by initResinThreadPool are updated; any other name just produces a
     * log line.
     */
    public static void setServerMaxHandingCount(String serverName, int maxCount) {
        if (serviceMaxHandingMap.containsKey(serverName)) {
            serviceMaxHandingMap.put(serverName, maxCount);
            logger.info("set " + serverName + " maxHanding count : " + maxCount);
        } else {
            logger.info("myMina Service TH can not find server "+serverName+" , check config file");
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        // The receive time is stamped before dispatch, so both normal and fault responses can
        // carry it.
        receivedCount.incrementAndGet();
        HessianRequest request = (HessianRequest) message;
        request.setReceiveTime(System.currentTimeMillis());
        try {
            String serverName = request.serverName;
            ThreadPoolExecutor pool = ThreadPoolMap.get(serverName);
            // A name with no pool gets an IllegalArgumentException fault instead of being dropped.
            if(null!=pool){
                try{
                    pool.execute(new HessianMsgHandler(session, request));
                } catch (RejectedExecutionException ex) {
                    ex.printStackTrace();
                    logger.info(request.serverName+" submit task RejectedExecutionException "+ex);
                    sendThrowable(session, request, new RejectedExecutionException(serverName+" service is busy "));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.info(request.serverName+" submit task Exception "+ex);
                    sendThrowable(session, request, ex);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logger.info(request.serverName+" submit task Throwable "+ex);
                    sendThrowable(session, request, ex);
                }
            }else{
                logger.error("myMina Service TH ERROR, not exits "+ request.serverName +" threadPool, ThreadPoolMap:"+ThreadPoolMap);
                sendThrowable(session, request,new IllegalArgumentException("not exits "+serverName+" threadPool"));
                return;
            }
        }  catch (RejectedExecutionException ex) {
            logger.info("myMina Service TH "+ request.serverName +" submit task RejectedExecutionException "+ex);
            sendThrowable(session, request, ex);
        }  catch (Exception ex) {
            logger.info("myMina Service TH "+ request.serverName +" submit task Exception "+ex);
            sendThrowable(session, request, ex);
        }catch (Throwable ex) {
            logger.info("myMina Service TH "+ request.serverName +" submit task Throwable "+ex);
            sendThrowable(session, request, ex);
        }
        
    }

    /**
     * Logs each registered service's counters at most once per 30000 ms, using lastPrintTime as
     * the gate.
     */
    private void printStatus(){
        long now = System.currentTimeMillis();
        if (now - lastPrintTime.get() > 30000) {
            lastPrintTime.set(now);
            Iterator<String> it=HessianProcesses.keySet().iterator();
            while(it.hasNext()){
                String key=it.next();
                int counter = serviceCounterMap.get(key).get();
                long accessCounter = serviceAccessCounterMap.get(key).get();
                logger.info(key+" accessCounter:"+accessCounter+" ,handing:"+counter);
            }
        }
    }

    private void sendThrowable(IoSession session, HessianRequest request, Throwable ex) {
        // When the request wants no reply, the fault is silently dropped.
        if (request.needReply) {
            try {
                // The original body is passed back in so the process can read the call while
                // building its fault.
                InputStream is = new ByteArrayInputStream(request.body);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The fault body is built by the service's own HessianProcess. If no process is
                // registered under the name, it is written plainly.
                HessianProcess process = HessianProcesses.get(request.serverName);
                if (null != process) {
                    process.handlerFault(is, os, ex);
                } else {
                    HessianServlet.writeFault(os, new SerializerFactory(), ex);
                }
                // seq and serverName are copied so the client can match the fault to its call. The
                // send time set here is what messageSent measures from.
                byte[] replyBuf = os.toByteArray();
                HessianResponse response = new HessianResponse();
                response.seq = request.seq;
                response.serverName = request.serverName;
                response.body = replyBuf;
                response.setReceiveTime(request.getReceiveTime());
                response.setSendTime(System.currentTimeMillis());
                session.write(response);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.toString(), e);
            } catch (Throwable e) {
                e.printStackTrace();
                logger.error(e.toString(), e);
            }
        }
    }

    public static HessianProcess getHessianProcess(String serverName) {
        return HessianProcesses.get(serverName);
    }
    
    @Override
    public void messageSent(IoSession session, Object message) {
        // Assumes every message written on these sessions is a HessianResponse, as sendThrowable
        // writes.
        HessianResponse resp = (HessianResponse) message;
        logger.info("msg " + resp.getSeq() + " send cost " + (System.currentTimeMillis() - resp.getSendTime()));
    }
    @Override
    public void sessionCreated(IoSession session) {}
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        logger.info(session+ "  idle:"+status);
    }

    public static int getThreadMode() {
        return threadMode;
    }

    /**
     * Static, so the mode is shared by every handler in the process.
     */
    public static void setThreadMode(int threadMode) {
        TessianHandler.threadMode = threadMode;
        logger.info("myMina Service TH  set threadmode is  "+ TessianHandler.threadMode);
    }

}
