/*
 * Collects call statistics for one service URL: totals across all methods, plus a per-method
 * MyStat in a concurrent map. recordCall runs once per finished call and updates the counters with
 * atomic operations. cleanCallStat reads the current window, resets every counter, prints one line
 * per method and returns a summary string. Each success recomputes the averages as total cost
 * divided by success count.
 */
package com.qq.asynchessian.nio;

import com.qq.thessian.client.ClientLogger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class methodCallStat {
    AtomicLong succCount = new AtomicLong();
    AtomicLong faillCount = new AtomicLong();
    AtomicLong succCallTotalCostTime = new AtomicLong();
    /**
     * Average cost of successful calls since the last cleanCallStat, using integer division: costs
     * 10 and 15 give 12.
     */
    AtomicLong costTime = new AtomicLong();
    String serviceUrl;


    ConcurrentHashMap<String, MyStat> methodCallStat = new ConcurrentHashMap<String, MyStat>();


    public methodCallStat(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void recordCall(String functionName, int status, long callCostTime) {
        // putIfAbsent keeps a single MyStat per name when two threads race. The containsKey check
        // just avoids building a throwaway MyStat on most calls.
        if (!(methodCallStat.containsKey(functionName))) {
            methodCallStat.putIfAbsent(functionName, new MyStat(functionName));
        }

        // Any status other than ClientLogger.STAUS_SUCCESS counts as a failure, and failed calls
        // add nothing to the cost totals.
        if (status != ClientLogger.STAUS_SUCCESS) {
            //faill
            this.faillCount.incrementAndGet();
            methodCallStat.get(functionName).faillCounter.incrementAndGet();
        } else { //success
            this.succCallTotalCostTime.addAndGet(callCostTime);
            this.succCount.incrementAndGet();
            if (succCount.get() > 0) {
                costTime.set(succCallTotalCostTime.get() / succCount.get());
            }
            int succ = methodCallStat.get(functionName).succCounter.incrementAndGet();
            long allCost = methodCallStat.get(functionName).successCallTotalCostTime.addAndGet(callCostTime);

            if (succ > 0) {
                methodCallStat.get(functionName).costTime.set(allCost / succ);
            }

        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.serviceUrl + "|");
        // Each method appends name|successes|average|failures directly after the previous one,
        // with no separator between methods.
        for (Iterator<String> i = this.methodCallStat.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            sb.append(key + "|" + this.methodCallStat.get(key).succCounter.get() + "|" + this.methodCallStat.get(key).costTime.get());
            sb.append("|" + this.methodCallStat.get(key).faillCounter.get());
        }
        return sb.toString();
    }

    /**
     * Returns the service-wide summary as sc=..&fc=..&c=.. and resets the window. The values are
     * read before the reset, so the result describes the window that just ended.
     */
    public String cleanCallStat() {
        long sc = this.succCount.get();
        long fc = this.faillCount.get();
        long c = costTime.get();

        StringBuffer s = new StringBuffer();
        s.append("sc=").append(sc).append("&fc=").append(fc).append("&c=").append(c);

        this.succCount.set(0);
        this.faillCount.set(0);
        this.succCallTotalCostTime.set(0);
        this.costTime.set(0);
        for (Iterator<String> i = this.methodCallStat.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            MyStat stat = this.methodCallStat.get(key);
            if (null != stat) {
                int succCount = stat.succCounter.get();
                long succCostTime = stat.costTime.get();
                int errorCount = stat.faillCounter.get();

                // Each method's counters are cleared after being read, so the next window starts
                // at zero. The printed line is url|name|successes|average|failures| with a
                // trailing separator.
                stat.succCounter.set(0);
                stat.costTime.set(0);
                stat.faillCounter.set(0);
                stat.successCallTotalCostTime.set(0);

                StringBuffer sb = new StringBuffer();
                sb.append(this.serviceUrl + "|");
                sb.append(key + "|" + succCount + "|" + succCostTime);
                sb.append("|" + errorCount + "|");
                ClientLoggerCenter.printStatLog(sb.toString());
            }

        }
        return s.toString();
    }

    /**
     * Per-method counters; successCallTotalCostTime feeds the average kept in costTime.
     */
    class MyStat {
        String name;

        public MyStat(String name) {
            this.name = name;
        }

        AtomicInteger succCounter = new AtomicInteger();
        AtomicInteger faillCounter = new AtomicInteger();
        AtomicLong successCallTotalCostTime = new AtomicLong();
        AtomicLong costTime = new AtomicLong();
    }
}
