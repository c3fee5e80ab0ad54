/*
 * Sets up a Hessian servlet so that its home and object skeletons report every call they handle.
 * init lets the parent set up first, then gives both skeletons an optional access logger. If the
 * agent class can be loaded, it also gives them a per-client, per-method counter that it registers
 * with that agent by reflection. The create methods below always build THessianSkeleton instances,
 * which the casts in init rely on. With a home-name init-param, init registers this servlet with
 * TessianHandler and sets up that name's thread pool and handling limit, so TCP calls for the name
 * reach handlerRequest.
 */
package com.qq.thessian.server;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.jutil.oss.CalleeIpMethodCounter;
import com.qq.jutil.oss.DefaultCalleeIpMethodCounter;
import com.qq.jutil.string.StringUtil;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.io.Hessian2Input;
import com.qq.thessian.services.server.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Hessian servlet whose home and object skeletons are THessianSkeleton instances, so every call
 * can feed an access logger and a per-client, per-method counter. With init-param "home-name" it
 * is also the process that answers the TCP requests for that name.
 */
public class THessianServlet extends HessianServlet implements HessianProcess {
    
	/**
	 * Set only after the agent class and its registerCallee method are found; destroy deregisters
	 * only when this is non-null.
	 */
	DefaultCalleeIpMethodCounter ipMethodCounter;
    
    public void init(ServletConfig config) throws ServletException {
    	super.init(config);
    	try {
    		AccessLogger accessLogger = null;
            
            // Access logging is on only when "access-logger" is set, and its value goes to
            // setLogger. "logger-class" names the AccessLogger implementation, which newInstance
            // needs to have a no-argument constructor; without it CommonLogger is used.
            String logger = getInitParameter("access-logger");
            if (null != logger) 
            {
            	String loggerClassName = getInitParameter("logger-class");
            	if (loggerClassName != null) {
            		Class objectClass = loadClass(loggerClassName);
            		accessLogger = (AccessLogger) objectClass.newInstance();
            	} else {
            		accessLogger = new CommonLogger();
            	}
            	accessLogger.setLogger(logger);
            	// The log-len text goes through StringUtil.convertInt with -1 as the fallback
            	// value.
            	if (null != getInitParameter("log-len"))
            		accessLogger.setLogLen(StringUtil.convertInt(getInitParameter("log-len"), -1));
            }
            
            ((THessianSkeleton)super.getHomeSkeleton()).setAccessLogger(accessLogger);
            ((THessianSkeleton)super.getObjectSkeleton()).setAccessLogger(accessLogger);
            
        	// Looked up by reflection so the servlet still starts when the agent is absent; any
        	// failure here is printed, init carries on, and the skeletons keep no counter.
        	try {
	    		Class c = Class.forName("com.qq.jagent.oss.CalleeReport");
	    		Method method = c.getMethod("registerCallee", String.class, CalleeIpMethodCounter.class);
	    		ipMethodCounter = new DefaultCalleeIpMethodCounter();
	    		method.invoke(c, getServletName(), ipMethodCounter);
	            ((THessianSkeleton)super.getHomeSkeleton()).setIpMethodCounter(ipMethodCounter);
	            ((THessianSkeleton)super.getObjectSkeleton()).setIpMethodCounter(ipMethodCounter);
        	} catch (Exception e) {
        		System.err.println("THessianServlet init error:" + e.getMessage());
        		e.printStackTrace();
        	}

        	// For a home name the pool gets 16 core threads, at most 64 threads, a 60000 ms
        	// keep-alive and a 1000-task queue, and the handling limit is 64.
        	String homeName = getInitParameter("home-name");
        	if (null != homeName) {
        		TessianHandler.registerProcess(homeName, this);
        		TessianHandler.initThreadPool(homeName, 16, 64, 60000, 1000);
        		TessianHandler.initResinThreadPool(homeName, 64);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new ServletException(e);
        }
    }
    
    protected void init(Object service) throws ServletException {
        // Only runs when the runtime class is exactly one of these two, so subclasses skip it. A
        // Service gets Service.init; any other Servlet gets Servlet.init.
        if (getClass().equals(HessianServlet.class) || getClass().equals(THessianServlet.class)) {
            if (service instanceof Service) {
                ((Service) service).init(getServletConfig());
            } else if (service instanceof Servlet) {
                ((Servlet) service).init(getServletConfig());
            }
        }
    }

    protected HessianSkeleton createHomeSkeleton() {
        HessianSkeleton _homeSkeleton = null;

        // Always a THessianSkeleton, so the casts in init cannot fail for the home skeleton.
        _homeSkeleton = new THessianSkeleton(_homeImpl,_homeAPI);

        if (_objectAPI != null)
            _homeSkeleton.setObjectClass(_objectAPI);

        return _homeSkeleton;
    }

    protected HessianSkeleton createObjectSkeleton() {
        HessianSkeleton _objectSkeleton = null;

        // With no separate object implementation, the object skeleton is the same instance as
        // homeSkeleton, so init sets the same logger and counter on it twice.
        if (_objectImpl != null) {
            _objectSkeleton = new THessianSkeleton(_objectImpl,_objectAPI);
            _objectSkeleton.setHomeClass(_homeAPI);
        } else
            _objectSkeleton = homeSkeleton;

        return _objectSkeleton;
    }
    
    /**
     * Runs the TCP call in is through the home skeleton into os.
     */
    public AbstractHessianOutput handlerRequest(HessianRequest request, String resourcePath, String remoteAddress, InputStream is, OutputStream os, boolean needReply) throws IOException, Throwable {
        // readCallHeader consumes the call header and picks the output writer. The writer is
        // closed before it is returned, so the reply bytes have reached os by then.
        Hessian2Input in = new Hessian2Input(is);
        AbstractHessianOutput out = readCallHeader(in, os);
        homeSkeleton.invoke(in, out);
        out.close();
        return out;
    }

    /**
     * Deregisters from the agent only if init created the counter; failures are printed and not
     * rethrown.
     */
    public void destroy() {
    	super.destroy();
    	if (null != ipMethodCounter) {
    		try {
	    		Class c = Class.forName("com.qq.jagent.oss.CalleeReport");
	    		Method method = c.getMethod("deRegisterCallee", String.class);
	    		method.invoke(c, getServletName());
    		} catch (Exception e) {
    			System.err.println("THessianServlet destroy error:" + e.getMessage());
    			e.printStackTrace();
    		}
    	}
    }
}
