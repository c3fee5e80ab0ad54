/*
 * Reports unexpected exceptions to the logger named "myMina", rethrowing Errors instead of logging
 * them. It also offers static warn and debug shortcuts that write to the same logger.
 */
package com.qq.nio.mina.util;

import com.qq.jutil.j4log.Logger;

/**
 * 一个默认的异常监视器，异常监视器用来输出未知的异常.
 *
 */
public class DefaultExceptionMonitor extends ExceptionMonitor {
    /** The Logger for this class. */
    private static final Logger myLogger = Logger.getLogger("myMina");

    /**
     * Creates a new instance.
     */
    public DefaultExceptionMonitor() {
        super();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void exceptionCaught(Throwable cause) {
        // An Error is rethrown without being logged, so it reaches whoever called the monitor.
        if (cause instanceof Error) {
            throw (Error) cause;
        }

        myLogger.warn("Unexpected exception.", cause);
    }
    
    public static void warn(String msg){
    	myLogger.warn(msg);
    }
    public static void warn(String msg, Throwable t){
    	myLogger.warn(msg, t);
    }
    
    public static void debug(String msg){
    	myLogger.debug(msg);
    }
    public static void debug(String msg, Throwable t){
    	myLogger.debug(msg, t);
    }
    
}
