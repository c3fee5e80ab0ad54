/*
 * Call statistics for one client. For each method name it keeps a success count, the summed cost
 * of successful calls and a failure count, all as atomics in a concurrent map, so several request
 * threads can add at once. ServiceLoggerCenter calls printLog on a timer, which logs one line per
 * method and resets its counters, so each line covers one interval.
 */
package com.qq.thessian.server;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class ServiceMethodCallStat {

    class MyStat {

        String methodName;

        public MyStat(String methodName) {
            this.methodName = methodName;
        }
        AtomicInteger counter = new AtomicInteger();
        AtomicInteger faillCounter = new AtomicInteger();
        AtomicLong costTime = new AtomicLong();
    }
    String serviceUrl;
    ConcurrentHashMap<String, MyStat> methodCallStat = new ConcurrentHashMap<String, MyStat>();

    public ServiceMethodCallStat(String clientAddr) {
        this.serviceUrl = clientAddr;
    }

    /**
     * Any status other than STAUS_SUCCESS counts as a failure and its cost is dropped, so costTime
     * and counter describe successful calls only.
     */
    public void addCount(String functionName, int status, long costTime) {
        if (!methodCallStat.containsKey(functionName)) {
            methodCallStat.putIfAbsent(functionName, new MyStat(functionName));
        }
        if (status != AccessLogger.STAUS_SUCCESS) {
             methodCallStat.get(functionName).faillCounter.incrementAndGet();
        } else {
            methodCallStat.get(functionName).counter.incrementAndGet();
            methodCallStat.get(functionName).costTime.addAndGet(costTime);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(serviceUrl + "|");
        Iterator<String> it = methodCallStat.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            sb.append(key + "|" + methodCallStat.get(key).counter.get() + "|" + methodCallStat.get(key).costTime.get());
            sb.append("|" + methodCallStat.get(key).faillCounter.get() + "|");
        }
        return sb.toString();
    }

    public void clearCounter() {
        Iterator<String> it = methodCallStat.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            methodCallStat.get(key).counter.set(0);
            methodCallStat.get(key).faillCounter.set(0);
            methodCallStat.get(key).costTime.set(0);
        }
    }

    public void printLog() {
        Iterator<String> it = methodCallStat.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            ServiceMethodCallStat.MyStat stat = methodCallStat.get(key);
            if (null != stat) {
                // Each value is read and reset in one step, so no call made meanwhile is lost.
                int count = stat.counter.getAndSet(0);
                long costTime = stat.costTime.getAndSet(0);
                // The average uses integer division, so 4 calls costing 10 give 2. It is -1 when
                // no call succeeded, which avoids dividing by zero.
                long oneCallCost = -1;
                if (count > 0) {
                    oneCallCost = costTime / count;
                }
                int errorCount = stat.faillCounter.getAndSet(0);
                // Each line has the form 'addr|name|count|cost|average|failures|'.
                StringBuffer sb = new StringBuffer();
                sb.append(serviceUrl + "|");
                sb.append(key + "|" + count + "|" + costTime + "|" + oneCallCost);
                sb.append("|" + errorCount + "|");
                ServiceLoggerCenter.printStatLog(sb.toString());
            }
        }
    }
}
