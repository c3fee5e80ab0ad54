/*
 * Collects call statistics per client and method and logs them periodically. addLog normalizes the
 * client address and records the call in a ServiceMethodCallStat kept per address. Once init has
 * run, one scheduled thread runs CounterTask, which makes each stat print and reset its counters
 * to the myHessianServerAccStat logger. Entries are never removed.
 */
package com.qq.thessian.server;

import com.qq.jutil.j4log.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceLoggerCenter {

    static Logger clientLogger = Logger.getLogger("myHessianServerAccStat");
    static ConcurrentHashMap<String, ServiceMethodCallStat> serviceCallStat = new ConcurrentHashMap<String, ServiceMethodCallStat>();
    static ScheduledExecutorService taskExecutor;
    static Object initLock = new Object();
    static boolean inited = false;

    /**
     * Only the first successful call takes effect. logInterval, in milliseconds, is both the first
     * delay and the pause between runs, and it must be positive; otherwise scheduling throws and
     * inited stays false.
     */
    public static void init(long logInterval) {
        synchronized (initLock) {
            if (!inited) {
                if (null != taskExecutor) {
                    taskExecutor.shutdownNow();
                }
                taskExecutor = Executors.newScheduledThreadPool(1);
                taskExecutor.scheduleWithFixedDelay(new ServiceLoggerCenter.CounterTask(), logInterval, logInterval, TimeUnit.MILLISECONDS);
              
                
                inited = true;
            }
        }
    }

    public static void addLog(String clientAddr, String functionName, int status, long time) {
        if (clientAddr.startsWith("/")) {
            clientAddr = clientAddr.substring(1);
        }
        int point = clientAddr.indexOf(":");
        if (point > 0) {
            clientAddr = clientAddr.substring(0, point);
        }
        // The containsKey check avoids building a stat object on the common path, and putIfAbsent
        // keeps a single entry when threads race.
        if (!serviceCallStat.containsKey(clientAddr)) {
            serviceCallStat.putIfAbsent(clientAddr, new ServiceMethodCallStat(clientAddr));
        }
        serviceCallStat.get(clientAddr).addCount(functionName, status, time);
    }

    static class CounterTask implements Runnable {

        @Override
        public void run() {
            // Exceptions are caught because a scheduled task that throws gets no further runs.
            try {
                Iterator<String> it = serviceCallStat.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    ServiceMethodCallStat call = serviceCallStat.get(key);
                    if (null != call) {
                        call.printLog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                clientLogger.error("counter call error" + e, e);
            }
        }
    }
    
    public static void printStatLog(String loggLine){
        clientLogger.info(loggLine);
    }
}
