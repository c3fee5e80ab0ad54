/*
 * Skeleton whose methodEnd hook turns a finished call into one record and sends it to
 * ServiceLoggerCenter, and also to the access logger and per-client counter when these were set.
 * The record holds the client address, the timing and the outcome. The servlet sets both sinks
 * after construction, through the package-level and public setters.
 */
package com.qq.thessian.server;

import com.qq.jutil.oss.DefaultCalleeIpMethodCounter;
import com.qq.jutil.util.Pair;
import com.qq.thessian.services.server.ServiceContext;

import java.lang.reflect.Method;

import javax.servlet.ServletRequest;

public class THessianSkeleton extends HessianSkeleton {

    public THessianSkeleton(Object service, Class apiClass) {
		super(service, apiClass);
		// Runs on every construction, so a servlet with separate home and object skeletons calls
		// it twice.
		ServiceLoggerCenter.init(60000);
	}
    
    protected void methodEnd(long readInvokeMills, long readCost, long invokeCost, long writeCost, Method method, Object[] values, Object result, int status) {
    	try {
	    	long costTime = -1;
	    	// If any phase cost is -1, the wall time since readInvokeMills is used instead of the
	    	// sum; read 2, invoke 10 and write 3 give 15.
	    	if (readCost == -1 || invokeCost == -1 || writeCost == -1) {
	    		costTime = System.currentTimeMillis() - readInvokeMills;
	    	} else {
	    		costTime = readCost + invokeCost + writeCost; 
	    	}
	    	String className = getAPIClassName();
	    	String shortName = method.getName();
	    	// Keeps the simple class name: "a.b.FooApi" with method get gives "FooApi.get". With
	    	// no dot, lastIndexOf returns -1 and the whole name is kept.
	    	String functionName = className.substring(className.lastIndexOf('.') + 1) + "." + method.getName();
	    	String remark = "";
	    	String clientAddr = "";
	    	// A null from a non-void method is marked "NULL_", and a number or boolean result is
	    	// put first. A result of 42 with s 1000, r 2, i 10 and w 3 gives
	    	// "42__s:1000_r:2_i:10_w:3".
	    	if (result == null && method.getReturnType() != void.class) {
	    		remark = "NULL_" + remark;
	    	} else if (result instanceof Number || result instanceof Boolean) {
	    		remark = result + "_" + remark;
	    	}
	    	remark += "_s:" + readInvokeMills + "_r:" + readCost + "_i:" + invokeCost + "_w:" + writeCost;
	    	
	    	// The client address stays empty when ServiceContext holds no request for this thread.
	    	ServletRequest request = ServiceContext.getContextRequest();
	    	
	    	if (null != request) {
	    		clientAddr = request.getRemoteAddr();
	    	} 
	    	
	    	ServiceLoggerCenter.addLog(clientAddr, functionName, status, costTime);
	    	if (null != accessLogger) accessLogger.addLog(clientAddr, functionName, values, status, costTime, remark);
	    	if (null != ipMethodCounter) {
	    		// The counter key pairs the client address with the bare method name, without the
	    		// class.
	    		if (status == AccessLogger.STAUS_SUCCESS) {
	    			ipMethodCounter.addOssCalleeSuccess(Pair.makePair(clientAddr, shortName), costTime);
	    		} else {
	    			ipMethodCounter.addOssCalleeFailed(Pair.makePair(clientAddr, shortName), costTime);
	    		}
	    	}
    	} catch (Exception e) {
    		System.err.println(e.toString());
    		e.printStackTrace();
    	}
    }
    
    private AccessLogger accessLogger;
    private DefaultCalleeIpMethodCounter ipMethodCounter;
    
    void setIpMethodCounter(DefaultCalleeIpMethodCounter ipMethodCounter) {
		this.ipMethodCounter = ipMethodCounter;
	}
    
    DefaultCalleeIpMethodCounter getIpMethodCounter() {
    	return this.ipMethodCounter;
    }
	
	public AccessLogger getAccessLogger() {
    	return accessLogger;
    }

    public void setAccessLogger(AccessLogger accessLogger) {
    	this.accessLogger = accessLogger;
    }
    
}
