/*
 * Serves Hessian calls in two ways and registers itself with AsyncHessianAcceptorListen under its
 * home name. init builds asynchronous home and object skeletons from the inherited service
 * implementations and an optional access logger. service chooses a path from request attributes.
 * Requests without resumer and suspender hooks run tacSync_service once. Otherwise they run
 * tacAsync_service, a resumable state machine whose locals live in an AsyncServiceInfo stored on
 * the request's AsyncClientInfoBox. The __executePointer__ stage counter lets a resumed call skip
 * finished stages. Both paths require POST, read a 'c' header and a major version that picks the
 * output format, and send the call to the object skeleton when an id or ejbid parameter is
 * present, otherwise to the home skeleton.
 */
package com.qq.thessian.server.asynctcp2;

import com.qq.jutil.string.StringUtil;
import com.qq.tac2.jdt.share.AsyncClientException;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.tac2.jdt.share.AsyncClientRuntimeInfo;
import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.io.Hessian2Input;
import com.qq.thessian.io.Hessian2Output;
import com.qq.thessian.io.HessianDebugInputStream;
import com.qq.thessian.io.HessianDebugOutputStream;
import com.qq.thessian.io.HessianOutput;
import com.qq.thessian.io.SerializerFactory;
import com.qq.thessian.server.AccessLogger;
import com.qq.thessian.server.CommonLogger;
import com.qq.thessian.server.HessianServlet;
import com.qq.thessian.server.THessianServlet;
import com.qq.thessian.server.asynctcp.AsyncHessianTcpSkeleton;
import com.qq.thessian.services.server.Service;
import com.qq.thessian.services.server.ServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncMyHessianServlet extends HessianServlet{
    AccessLogger accessLogger;
    /**
     * Built in init. The object skeleton may be the very same instance as the home skeleton (see
     * createAsyncObjectSkeleton).
     */
    protected AsyncHessianTcpSkeleton asyncHomeSkeleton;
	protected AsyncHessianTcpSkeleton  asyncObjectSkeleton;
	    /**
	     * init the servlet for a path.
	     *
	     * @param config servlet configuration passed by the web app
	     */
	    public void init(ServletConfig config)
	      throws ServletException
	    {
		// Runs before the skeletons are created, because they read the inherited _homeImpl,
		// _homeAPI, _objectImpl and _objectAPI fields.
		super.init(config);
	
		try {
		    String loggerName;
	
		    homeName = getInitParameter("home-name");
		    // The fallback "default" is also the key used when registering with
		    // AsyncHessianAcceptorListen.
		    if(null==homeName)
		    	homeName="default";
		    //set loggger
		    String loggerClassName = null;
		    // Stays null unless access-logger is set, and in that case both skeletons receive a
		    // null logger.
		    AccessLogger accessLogger = null;
		    loggerName = getInitParameter("access-logger");
		    if (null != loggerName) {
		    	loggerClassName = getInitParameter("logger-class");
			    if (loggerClassName != null) {
					// The named class must be loadable, instantiable with a no-argument
					// constructor and an AccessLogger. Otherwise the exception is wrapped in a
					// ServletException below.
					Class objectClass = loadClass(loggerClassName);
					accessLogger = (AccessLogger)objectClass.newInstance();
			    }else
			    	accessLogger = new CommonLogger();
			    accessLogger.setLogger(loggerName);
			   
			    String logLen = getInitParameter("log-len");
			    if(null != logLen){
			    	accessLogger.setLogLen(StringUtil.convertInt(getInitParameter("log-len"), -1));
			    }
		    }

			// The home skeleton must exist first, because createAsyncObjectSkeleton may return it
			// as the object skeleton.
			asyncHomeSkeleton = createAsyncHomeSkeleton();
	        asyncObjectSkeleton = createAsyncObjectSkeleton();

		    asyncHomeSkeleton.setAccessLogger(accessLogger);
		    asyncObjectSkeleton.setAccessLogger(accessLogger);
		    
		    
		    // Registration comes last, so a servlet whose init failed is never put in the
		    // registry.
		    AsyncHessianAcceptorListen.addServlet(homeName, this);
		    
		} catch (Exception e) {
		    e.printStackTrace();
		    throw new ServletException(e);
		}
	    }
	    String homeName;
	    @Override
		public void service(ServletRequest request, ServletResponse response)
				 throws IOException, ServletException {
			
			// The box is kept as a request attribute, so a later dispatch of the same request
			// finds it and skips the set-up below.
			AsyncClientInfoBox __box__ = (AsyncClientInfoBox)request.getAttribute("__asyncbox__");
			if ( __box__ == null) {
				Runnable __resumer__  = (Runnable)request.getAttribute("tacAsync_resumer");
				Runnable __suspender__ = (Runnable)request.getAttribute("tacAsync_suspender");
				// The hooks are moved into the box, so from here on they are reached only through
				// it.
				request.removeAttribute("tacAsync_resumer");
				request.removeAttribute("tacAsync_suspender");
				__box__ =  new AsyncClientInfoBox( __resumer__, __suspender__);
				request.setAttribute("__asyncbox__", __box__);
				// Without both hooks the request cannot suspend. It is served synchronously,
				// although the box is still stored on the request.
				if (__resumer__ == null|| __suspender__== null) {
					
					tacSync_service(request,response);
					return;
				} 
			}
			// The async branch sets the sync flag to true before running, so a later call that
			// still sees it true takes the synchronous path.
			if (__box__.getSyncFlag()) {
				tacSync_service(request,response);
			} else {
				__box__.setContinueRun(true);
				__box__.setSyncFlag(true);
				// A timeout attribute puts an AsyncClientException on the box before the suspended
				// code resumes.
				if (request.getAttribute("tacAsync_isTimeout") != null) {
					__box__.setException(new AsyncClientException("page timeout."));
				}
				// No saved runtime info means a first pass, which starts the state machine. Saved
				// info resumes it through AsyncServiceInfo.run.
				AsyncClientRuntimeInfo __ri__ = __box__.getAsyncVariables();
				boolean result;
				if (__ri__ == null) {
					result = tacAsync_service(__box__,request,response);
				} else {
					result = __ri__.run(__box__);
				}
				// true means the call suspended on a pending async operation; false means it ran
				// to the end.
				__box__.setAsyncCallReturnCode(result);
			}
		}
			
		private void tacSync_service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;
			// Non-POST requests get status 500 and a short HTML body, and no Hessian input is
			// read.
			if (!req.getMethod().equals("POST")) {
	            res.setStatus(500, "Hessian Requires POST");
	
	            PrintWriter out = res.getWriter();
	
	            res.setContentType("text/html");
	            out.println("<h1>Hessian Requires POST</h1>");
	            return;
	        }
	
	        String serviceId = req.getPathInfo();
	        
	        String objectId = req.getParameter("id");
	
	        // The id parameter takes precedence over ejbid. Whether either is present decides
	        // between the object and home skeletons.
	        if (objectId == null)
	            objectId = req.getParameter("ejbid");
	
	        // Paired with ServiceContext.end in the finally block, so the context ends even when
	        // invocation fails.
	        ServiceContext.begin(req, serviceId, objectId);
	
	        try {
	            InputStream is = request.getInputStream();
	            OutputStream os = response.getOutputStream();
	
	            if (_isDebug && _log.isLoggable(Level.FINE)) {
	                PrintWriter dbg = new PrintWriter(new LogWriter(_log));
	
	                is = new HessianDebugInputStream(is, dbg);
	                os = new HessianDebugOutputStream(os, dbg);
	            }
	            Hessian2Input in = new Hessian2Input(is);
	            SerializerFactory serializerFactory = getSerializerFactory();
	            
	            in.setSerializerFactory(serializerFactory);
	            
	            // The stream must start with 'c', followed by a major and a minor version byte.
	            // The minor byte is read and discarded. Major 2 or higher selects Hessian2Output,
	            // so major 1 gets HessianOutput.
	            int code = in.read();
	
	            if (code != 'c') {
	                throw new IOException("expected 'c' in hessian input at " + code);
	            }
	
	            int major = in.read();
	            in.read();
	
	
	            AbstractHessianOutput out;
	            if (major >= 2) {
	                out = new Hessian2Output(os);
	            }
	            else {
	                out = new HessianOutput(os);
	            }
	            out.setSerializerFactory(serializerFactory);
	            if (objectId != null) {
	            	// objectSkeleton and homeSkeleton are the inherited synchronous skeletons, not
	            	// the async ones built in init.
	            	objectSkeleton.invoke(in, out);
	            }
	            else {
	            	homeSkeleton.invoke(in, out);
	            }
	
	            out.close();
	            
	        } catch (RuntimeException e) {
	            throw e;
	        } catch (ServletException e) {
	            throw e;
	        } catch (Throwable e) {
	            throw new ServletException(e);
	        } finally {
	            ServiceContext.end();
	        }
		}
		/**
		 * Holds the locals that must survive a suspension. __executePointer__ records the last
		 * finished stage: 1 context begun, 2 streams and output ready, 3 object call done, 4 home
		 * call done, 5 output closed, 6 to 8 the kind of exception thrown, and 9 context ended.
		 */
		private final class AsyncServiceInfo implements AsyncClientRuntimeInfo  {
			int __executePointer__;
			boolean hasObjectId;
			Hessian2Input in;
			AbstractHessianOutput out;
			ServletRequest request;
			ServletResponse response;
			HttpServletRequest req;
			HttpServletResponse res;
			String objectId;
			OutputStream os;
			SerializerFactory serializerFactory;
			InputStream is;
			int code;
			/**
			 * run has no throws clause, so checked exceptions from the state machine are wrapped
			 * in AsyncClientException while unchecked ones pass through.
			 */
			public boolean run(AsyncClientInfoBox __box__) {
				try {
					return  tacAsync_service(__box__,this);
				} catch (RuntimeException e) {
		     		throw e;           // runtime exceptions pass through unchanged
		     	} catch (Throwable e) {
		     		throw new AsyncClientException("async call error: ", e);
		     	}
			}
		}
		
	    /**
	     * First entry. The state object is stored on the box before anything runs, so a resume
	     * after suspension finds it through getAsyncVariables.
	     */
	    public boolean tacAsync_service(AsyncClientInfoBox __box__,
			ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		
		 AsyncServiceInfo __asyncvar__ = new AsyncServiceInfo();
		__box__.setAsyncVariables(__asyncvar__);
		__asyncvar__.request = request;
		__asyncvar__.response = response;
		return tacAsync_service(__box__,__asyncvar__);
	    }

		public boolean tacAsync_service(AsyncClientInfoBox __box__,
				AsyncServiceInfo __asyncvar__)
				throws IOException, ServletException {
			
			// Stage 1 runs only once. A non-POST request returns false before ServiceContext.begin
			// and before the try block, so no end call is needed.
			if (__asyncvar__.__executePointer__ < 1) {
				__asyncvar__.req = (HttpServletRequest)__asyncvar__.request;
				__asyncvar__.res = (HttpServletResponse)__asyncvar__.response;

				if (!__asyncvar__.req.getMethod().equals("POST")) {                                                                                                                                         
		            __asyncvar__.res.setStatus(500, "Hessian Requires POST");

		            PrintWriter out = __asyncvar__.res.getWriter();

		            __asyncvar__.res.setContentType("text/html");
		            out.println("<h1>Hessian Requires POST</h1>");
		            return false;                    
		        }
				String serviceId = __asyncvar__.req.getPathInfo();
		        
		        __asyncvar__.objectId = __asyncvar__.req.getParameter("id");
		        
		        if (__asyncvar__.objectId == null)
		            __asyncvar__.objectId = __asyncvar__.req.getParameter("ejbid");

		        ServiceContext.begin(__asyncvar__.req, serviceId, __asyncvar__.objectId);
		        __asyncvar__.__executePointer__ = 1;
			}
			
		        try {
		        	// Stage 2 reads the header and builds the streams exactly as the synchronous
		        	// path does, keeping everything in the state object for later passes.
		        	if (__asyncvar__.__executePointer__ < 2) {
		            __asyncvar__.is = __asyncvar__.request.getInputStream();
		            __asyncvar__.os = __asyncvar__.response.getOutputStream();

		            if (_isDebug && _log.isLoggable(Level.FINE)) {
		                PrintWriter dbg = new PrintWriter(new LogWriter(_log));

		                __asyncvar__.is = new HessianDebugInputStream(__asyncvar__.is, dbg);
		                __asyncvar__.os = new HessianDebugOutputStream(__asyncvar__.os, dbg);
		            }
		            __asyncvar__.in = new Hessian2Input(__asyncvar__.is);
		            __asyncvar__.serializerFactory = getSerializerFactory();
		            
		            __asyncvar__.in.setSerializerFactory(__asyncvar__.serializerFactory);
		            
		            __asyncvar__.code = __asyncvar__.in.read();

		            if (__asyncvar__.code != 'c') {
		                throw new IOException("expected 'c' in hessian input at " + __asyncvar__.code);
		            }

		            int major = __asyncvar__.in.read();
		            __asyncvar__.in.read();


		            if (major >= 2) {
		            	__asyncvar__.out = new Hessian2Output(__asyncvar__.os);
		            }
		            else {
		            	__asyncvar__.out =  new HessianOutput(__asyncvar__.os);
		            }
		            __asyncvar__.out.setSerializerFactory(__asyncvar__.serializerFactory);
		          
		            // Saved so that a resumed pass takes the same branch without reading the
		            // request again.
		            __asyncvar__.hasObjectId = (__asyncvar__.objectId != null );
		            __asyncvar__.__executePointer__ = 2;
		            
		        	}
		                if (__asyncvar__.hasObjectId) {
		                	// enterAsyncCall and exitAsyncCall bracket the skeleton call.
		                	// Afterwards the box's async variables are read again: null starts
		                	// tacAsync_invoke, while a non-null value resumes the saved runtime
		                	// info.
		                	if (__asyncvar__.__executePointer__ < 3) {
		                    try {
		        				__box__.enterAsyncCall();
		        		
		        		        AsyncClientRuntimeInfo __ri__ = __box__.getAsyncVariables();
		        				boolean __asyncflag__;
		        				if (__ri__ == null) {
		        					__asyncflag__ = asyncObjectSkeleton.tacAsync_invoke(__box__,__asyncvar__.in, __asyncvar__.out);
		        				} else {
		        					__asyncflag__ = __ri__.run(__box__);
		        				}
		        				// true means the skeleton suspended. The method returns at once
		        				// with the pointer still below 3 (or 4 in the home branch), so the
		        				// next resume re-enters this block. finishAsyncCall runs only once
		        				// the call has completed.
		        				if (__asyncflag__) {
		        					return true;
		        				}
		        				__box__.finishAsyncCall();
		        			} finally {
		        				__box__.exitAsyncCall();
		        			}
		                __asyncvar__.__executePointer__ = 3;
		                	}
		            }
		                else {
		                	if (__asyncvar__.__executePointer__ < 4) {
		                    try {
		        				__box__.enterAsyncCall();
		        		
		        		        AsyncClientRuntimeInfo __ri__ = __box__.getAsyncVariables();
		        				boolean __asyncflag__;
		        				if (__ri__ == null) {
		        					__asyncflag__ = asyncHomeSkeleton.tacAsync_invoke(__box__,__asyncvar__.in, __asyncvar__.out);
		        				} else {
		        					__asyncflag__ = __ri__.run(__box__);
		        				}
		        				if (__asyncflag__) {
		        					return true;
		        				}
		        				__box__.finishAsyncCall();
		        			} finally {
		        				__box__.exitAsyncCall();
		        			}
		            	__asyncvar__.__executePointer__ = 4;
		                	}
		            }
		                	// Closing the output flushes the reply. The pointer keeps a later pass
		                	// from closing it twice.
		                	if (__asyncvar__.__executePointer__ < 5) {
		                __asyncvar__.out.close();
		                __asyncvar__.__executePointer__ = 5;
		                	}
		        } catch (RuntimeException e) {
			        	// Recording 6, 7 or 8 pushes the pointer past every stage, so a later pass
			        	// would skip all work.
			        	__asyncvar__.__executePointer__ = 6;
			            throw e;
			        } catch (ServletException e) {
			        	__asyncvar__.__executePointer__ = 7;
			            throw e;
			        } catch (Throwable e) {
			        	__asyncvar__.__executePointer__ = 8;
			            throw new ServletException(e);
			        } finally {
			        	// The finally block also runs on the suspending return true. Ending the
			        	// context then depends on the box's continue-run flag, and pointer 9 keeps
			        	// it from ending twice.
			        	if (__box__.isContinueRun()&& __asyncvar__.__executePointer__ < 9) {
				            ServiceContext.end();
				            __asyncvar__.__executePointer__ = 9;

			        	}
			        }
				// false reports that the request finished without suspending.
				return false;
		}
		
		@Override
		protected void init(Object service)
		    throws ServletException
		{
		    // The service object is initialized only when the runtime class is exactly
		    // HessianServlet or THessianServlet. A Service receives init with the servlet config,
		    // and a plain Servlet receives its own init.
		    if (this.getClass().equals(HessianServlet.class)
			|| this.getClass().equals(THessianServlet.class)) {

			if (service instanceof Service)
			    ((Service) service).init(getServletConfig());
			else if (service instanceof Servlet)
			    ((Servlet) service).init(getServletConfig());
		    }
		}
		/**
		 * Wraps the home implementation and API. It is also given the object API when one is
		 * configured.
		 */
		protected AsyncHessianTcpSkeleton createAsyncHomeSkeleton()
		   {
			AsyncHessianTcpSkeleton _homeSkeleton = null;
		    _homeSkeleton =
					new AsyncHessianTcpSkeleton(_homeImpl, _homeAPI);

			if (_objectAPI != null)
			    _homeSkeleton.setObjectClass(_objectAPI);

			return _homeSkeleton;
		    }
		protected AsyncHessianTcpSkeleton createAsyncObjectSkeleton()
		   {
			AsyncHessianTcpSkeleton _objectSkeleton = null;
			// without a separate object implementation,
			// the home skeleton serves object calls too
			if (_objectImpl != null) {
			    _objectSkeleton =
				new AsyncHessianTcpSkeleton(_objectImpl, _objectAPI);

			    // A separate object skeleton also gets the home API class.
			    _objectSkeleton.setHomeClass(_homeAPI);
			}
			else
			    _objectSkeleton = asyncHomeSkeleton;

			return _objectSkeleton;
		    }
}
