/*
 * Collects call statistics per service URL and routes log lines to two named j4log loggers:
 * "myMina" for connection events and "myHessianAccStat" for statistics. recordCall feeds a
 * methodCallStat for each URL, and once init has been called a single scheduled thread runs
 * CounterTask, which logs each URL's cleanCallStat text at a fixed delay. loadRootPath and
 * getClientPath work out a directory from where j4log.property is found on the class path. All
 * state is static and shared by every caller in the class loader.
 */
package com.qq.asynchessian.nio;

import com.qq.jutil.j4log.Logger;
import com.qq.jutil.string.StringUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClientLoggerCenter {
    static final Logger myLogger = Logger.getLogger("myMina");
    static Logger      clientLogger      = Logger.getLogger("myHessianAccStat");
    /**
     * Keyed by service URL; entries are added by recordCall and are not removed anywhere in this
     * class.
     */
    static ConcurrentHashMap<String, methodCallStat> serviceCallStat = new ConcurrentHashMap<String, methodCallStat>();
    static ConcurrentHashMap<String,String> url2ConfigKeyMap = new ConcurrentHashMap<String,String>();

    static ScheduledExecutorService                  taskExecutor;
    static Object                                    initLock         = new Object();
    static boolean                                   inited           = false;
    static int                                       configGroup      = -1;
    static String                                    reportUrl        = null;

    /**
     * Schedules CounterTask every logInterval milliseconds; only the first call takes effect.
     */
    public static void init(long logInterval) {
        synchronized (initLock) {
            if (!inited) {
                taskExecutor = Executors.newScheduledThreadPool(1);
                // With a fixed delay, the first run comes logInterval ms after init and each later
                // run comes logInterval ms after the previous one ends, so passes never overlap on
                // the single pool thread.
                taskExecutor.scheduleWithFixedDelay(new ClientLoggerCenter.CounterTask(), logInterval, logInterval, TimeUnit.MILLISECONDS);
                inited = true;
            }
        }
    }

    public static void recordCall(String functionName, int status, long time, String serviceUrl) {
        // The containsKey test only avoids building a throwaway object; putIfAbsent settles the
        // race, so threads recording the first call for a URL all update the one instance that get
        // returns.
        if (!ClientLoggerCenter.serviceCallStat.containsKey(serviceUrl)) {
            ClientLoggerCenter.serviceCallStat.putIfAbsent(serviceUrl, new methodCallStat(serviceUrl));
        }
        ClientLoggerCenter.serviceCallStat.get(serviceUrl).recordCall(functionName, status, time);
    }

    static class CounterTask implements Runnable {
        List<String> urlList = new ArrayList<String>();

        public void run() {
            try {
                // The key iteration is weakly consistent: a URL added during a pass may be logged
                // now or on the next pass, and concurrent updates throw no exception.
                Iterator<String> it = ClientLoggerCenter.serviceCallStat.keySet().iterator();
                this.urlList.clear();
                while (it.hasNext()) {
                    String url = it.next();
                    methodCallStat call = ClientLoggerCenter.serviceCallStat.get(url);
                    if (null != call) {
                        String stat = call.cleanCallStat();
                        ClientLoggerCenter.clientLogger.info(stat);
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the schedule alive, because the ScheduledExecutorService
                // does not run a periodic task again after it throws.
                e.printStackTrace();
                ClientLoggerCenter.clientLogger.error("myMina CLC counter call error" + e, e);
            }
        }
    }

    static String clientPath = null;

    public static String loadRootPath() {
        String returnValue = "";

        String resource = "j4log.property";
        ClassLoader classLoader = null;
        try {
            // The context class loader is tried first; the loader of this class is used when that
            // is null or the lookup fails.
            Method method = Thread.class.getMethod("getContextClassLoader");
            classLoader = (ClassLoader) method.invoke(Thread.currentThread());
        }
        catch (Exception e) {
            System.err.println("loadConfigFile error: " + e);
        }
        if (classLoader == null) {
            classLoader = ClientLoggerCenter.class.getClassLoader();
        }

        try {
            if (classLoader != null) {
                URL url = classLoader.getResource(resource);
                if (url == null) {
                    System.out.println("Can not find resource:" + resource);
                }
                // A resource inside a jar is resolved through Class.getResource with a leading
                // slash, which makes the name absolute from the class path root.
                if (url.toString().startsWith("jar:file:")) {
                    returnValue = ClientLoggerCenter.class.getResource(
                            resource.startsWith("/") ? resource : "/" + resource).toString();
                }
                else {
                    returnValue = url.toString();
                }
            }
        }
        catch (Exception e) {
            System.err.println("loadConfigFile error: " + e);
        }

        // Stripping both parts turns a URL such as file:/app/WEB-INF/classes/j4log.property into
        // /app; if the lookup failed, the result stays the empty string.
        returnValue = StringUtil.replaceAll(returnValue, "file:", "");
        returnValue = StringUtil.replaceAll(returnValue, "/WEB-INF/classes/j4log.property", "");
        return returnValue;

    }

    public static String getClientPath() {
        // Cached after the first call; the check is not locked, so concurrent first callers may
        // each run loadRootPath and store its result.
        if (null == clientPath) {
            clientPath = loadRootPath();
        }
        return clientPath;
    }
    
    /**
     * Statistics lines go to the myHessianAccStat logger; every other helper below writes to
     * myMina.
     */
    public static void printStatLog(String loggLine)
    {
    	clientLogger.info(loggLine);
    }
    
    public static void info(String loggLine)
    {
    	myLogger.info(loggLine);
    }
    
    public static void info(String loggLine, Throwable throwable)
    {
    	myLogger.info(loggLine,throwable);
    }
    
    public static void warn(String message)
    {
    	myLogger.warn(message);
    }	
    
    public static void warn(String message,Throwable throwable)
    {
    	myLogger.warn(message,throwable);
    }
    
    public static void error(String message)
    {
    	myLogger.error(message);
    }
    public static void error(String message,Throwable throwable)
    {
    	myLogger.error(message,throwable);
    }
	
    public void fatal(String message)
    {
    	myLogger.fatal(message);
    }
    public static void fatal(String message,Throwable throwable)
    {
    	myLogger.fatal(message,throwable);
    }
    
    public static void debug(String message)
    {
    	myLogger.debug(message);
    }
    public static void debug(String message,Throwable throwable)
    {
    	myLogger.debug(message,throwable);
    }
}
