/*
 * A ClientLogger that discards every log entry; the logger name goes to an initializer that does
 * nothing.
 */
package com.qq.thessian.client;

public class NoPrintLoggerImpl implements ClientLogger {
    private static int len = 15;

    public void setLogger(String logger) {
    	initLogger(logger);
    }

    public void setLogLen(int len) {
    	// The length is static, so setting it on any instance changes it for all of them.
    	NoPrintLoggerImpl.len = len;
    }

    public NoPrintLoggerImpl(String logName) {
    	initLogger(logName);
	}
    
    private void initLogger(String logName)
    {
    	
    }

    public void addLog(String remoteHost, String serviceFun,
            Object args[], int retCode, long timeCost, String errorMsg,
            String serviceUrl) {
    }
}
