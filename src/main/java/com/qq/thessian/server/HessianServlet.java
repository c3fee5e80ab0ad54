/*
 * Reads a POST body as a Hessian call and dispatches it. init loads the service objects, settles
 * their API classes and builds the two skeletons once; service then reads the call header, chooses
 * the reply version from it, and hands the stream to the object skeleton when an id is present,
 * else to the home skeleton. ServiceContext is opened around each call and closed in finally.
 * writeFault and handlerFault build a fault reply on their own, outside the servlet request path.
 */
package com.qq.thessian.server;

import com.qq.thessian.io.AbstractHessianOutput;
import com.qq.thessian.io.Hessian2Input;
import com.qq.thessian.io.Hessian2Output;
import com.qq.thessian.io.HessianDebugInputStream;
import com.qq.thessian.io.HessianDebugOutputStream;
import com.qq.thessian.io.HessianOutput;
import com.qq.thessian.io.SerializerFactory;
import com.qq.thessian.services.server.Service;
import com.qq.thessian.services.server.ServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that serves a Hessian service. Init-params: home-class (or service-class) names the
 * service, home-api (or api-class) its interface; object-class and object-api the object service
 * that calls with an id or ejbid parameter reach; debug true writes the streams to the servlet's
 * logger at FINE. Subclasses choose the skeletons through createHomeSkeleton and
 * createObjectSkeleton.
 */
public class HessianServlet extends GenericServlet {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected Logger _log = Logger.getLogger(getClass().getName());

	protected Class _homeAPI;
	protected Object _homeImpl;

	protected Class _objectAPI;
	protected Object _objectImpl;

	protected HessianSkeleton homeSkeleton;
	protected HessianSkeleton objectSkeleton;

	protected boolean _isDebug;

	private SerializerFactory _serializerFactory;

	public SerializerFactory getSerializerFactory() {
		if (_serializerFactory == null)
			_serializerFactory = new SerializerFactory();
		return _serializerFactory;
	}

	public HessianSkeleton getHomeSkeleton() {
		return homeSkeleton;
	}

	public HessianSkeleton getObjectSkeleton() {
		return objectSkeleton;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			String className = getInitParameter("home-class");
			if (className == null)
				className = getInitParameter("service-class");
			if (className != null) {
				// newInstance needs an accessible no-argument constructor; any failure here is
				// wrapped in ServletException by the catch below.
				_homeImpl = loadClass(className).newInstance();
				init(_homeImpl);
			} else {
				// Without a service class the servlet itself is the service, so its own methods
				// are the ones called.
				_homeImpl = this;
			}

			String apiName = getInitParameter("home-api");
			if (apiName == null)
				apiName = getInitParameter("api-class");
			// An explicit API name wins; otherwise findRemoteAPI picks one from the implementation
			// class.
			_homeAPI = apiName != null ? loadClass(apiName) : findRemoteAPI(_homeImpl.getClass());

			className = getInitParameter("object-class");
			// Unlike the home service there is no fallback, so _objectImpl stays null without
			// object-class.
			if (className != null) {
				_objectImpl = loadClass(className).newInstance();
				init(_objectImpl);
			}

			// object-api alone sets an object API with no object implementation; the home skeleton
			// is then told of it and also serves id calls.
			apiName = getInitParameter("object-api");
			if (apiName != null)
				_objectAPI = loadClass(apiName);
			else if (_objectImpl != null)
				_objectAPI = findRemoteAPI(_objectImpl.getClass());

			_isDebug = "true".equals(getInitParameter("debug"));

			// Home before object: createObjectSkeleton returns homeSkeleton when there is no
			// object implementation, so reversing these calls would leave objectSkeleton null.
			homeSkeleton = createHomeSkeleton();
			objectSkeleton = createObjectSkeleton();
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * The single interface that the class implements, or else the class itself.
	 */
	private Class findRemoteAPI(Class implClass) {
		Class[] interfaces = implClass.getInterfaces();
		// With zero or several interfaces the concrete class is used; a class implementing both
		// Test and Serializable gets itself as its API.
		return interfaces.length == 1 ? interfaces[0] : implClass;
	}

	protected Class loadClass(String className) throws ClassNotFoundException {
		// The thread's context loader is used first, falling back to the loader of this class when
		// the thread has none; false leaves the class uninitialized until first use.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null)
			return Class.forName(className, false, loader);
		return Class.forName(className);
	}

	protected void init(Object service) throws ServletException {
		// Lets the service read the servlet's config; an object of neither type is left as it was
		// built.
		if (service instanceof Service)
			((Service) service).init(getServletConfig());
		else if (service instanceof Servlet)
			((Servlet) service).init(getServletConfig());
	}

	protected HessianSkeleton createHomeSkeleton() {
		HessianSkeleton skeleton = new HessianSkeleton(_homeImpl, _homeAPI);
		// Gives the home skeleton the object API so that it can report it for java.object.class.
		if (_objectAPI != null)
			skeleton.setObjectClass(_objectAPI);
		return skeleton;
	}

	protected HessianSkeleton createObjectSkeleton() {
		if (_objectImpl == null)
			return homeSkeleton;
		HessianSkeleton skeleton = new HessianSkeleton(_objectImpl, _objectAPI);
		skeleton.setHomeClass(_homeAPI);
		return skeleton;
	}

	public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		// Anything but POST gets a 500 with an HTML message, and no skeleton runs.
		if (!req.getMethod().equals("POST")) {
			res.setStatus(500, "Hessian Requires POST");
			PrintWriter out = res.getWriter();
			res.setContentType("text/html");
			out.println("<h1>Hessian Requires POST</h1>");
			return;
		}

		// Path info may be null; it is only handed to ServiceContext.
		String serviceId = req.getPathInfo();
		String objectId = req.getParameter("id");
		if (objectId == null)
			objectId = req.getParameter("ejbid");

		// Must be matched by end(), which the finally below guarantees even when the call throws.
		ServiceContext.begin(req, serviceId, objectId);

		try {
			InputStream is = request.getInputStream();
			OutputStream os = response.getOutputStream();

			// Debug wrapping needs both the init-param and the logger's FINE level, so with either
			// one off the streams are used as they are.
			if (_isDebug && _log.isLoggable(Level.FINE)) {
				PrintWriter dbg = new PrintWriter(new LogWriter(_log));
				is = new HessianDebugInputStream(is, dbg);
				os = new HessianDebugOutputStream(os, dbg);
			}

			// The request is always read with Hessian2Input; only the reply version follows the
			// call header.
			Hessian2Input in = new Hessian2Input(is);
			AbstractHessianOutput out = readCallHeader(in, os);

			// A POST with id=7 or ejbid=7 goes to the object skeleton, one with neither to the
			// home skeleton.
			if (objectId != null)
				objectSkeleton.invoke(in, out);
			else
				homeSkeleton.invoke(in, out);

			out.close();
		} catch (RuntimeException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			// Other throwables, IOException among them, are wrapped in ServletException rather
			// than rethrown as they are.
			throw new ServletException(e);
		} finally {
			ServiceContext.end();
		}
	}

	/**
	 * Reads the call header ('c', major, minor) from in, and gives the output for the reply in the
	 * call's version; both use the servlet's serializer factory.
	 */
	protected AbstractHessianOutput readCallHeader(Hessian2Input in, OutputStream os) throws IOException {
		in.setSerializerFactory(getSerializerFactory());
		int code = in.read();
		if (code != 'c')
			throw new IOException("expected 'c' in hessian input at " + code);
		// Only the major version matters; the minor byte is read and dropped to keep the stream in
		// step, so 'c', 2, 0 gives Hessian2Output and 'c', 1, 0 gives HessianOutput.
		int major = in.read();
		in.read();

		AbstractHessianOutput out = major >= 2 ? new Hessian2Output(os) : new HessianOutput(os);
		out.setSerializerFactory(getSerializerFactory());
		return out;
	}

	/**
	 * Writes the exception as a Hessian fault reply to os; the TCP handlers answer with it.
	 */
	public AbstractHessianOutput handlerFault(InputStream is, OutputStream os, Throwable ex) throws IOException, Throwable {
		// The input stream is not read; the fault uses this servlet's serializer factory.
		return writeFault(os, getSerializerFactory(), ex);
	}

	/**
	 * Writes the exception as a Hessian fault reply to os, serialized through factory.
	 */
	public static AbstractHessianOutput writeFault(OutputStream os, SerializerFactory factory, Throwable ex) throws IOException {
		// Version-1 output whatever the call's version, and closed before it is returned.
		AbstractHessianOutput out = new HessianOutput(os);
		out.setSerializerFactory(factory);
		out.startReply();
		// The fault code is ServiceException, with the exception's message and the exception
		// itself as the detail.
		out.writeFault("ServiceException", ex.getMessage(), ex);
		out.completeReply();
		out.close();
		return out;
	}

	/**
	 * Writes each line written to it to the logger at FINE.
	 */
	public static class LogWriter extends Writer {
		private final Logger _log;
		private final StringBuilder _sb = new StringBuilder();

		public LogWriter(Logger log) {
			_log = log;
		}

		public void write(char ch) {
			// A newline ends the line and logs it; empty lines are dropped and carriage returns
			// never reach the buffer, so a CRLF line is logged once.
			if (ch == '\n' && _sb.length() > 0) {
				_log.fine(_sb.toString());
				_sb.setLength(0);
			} else if (ch != '\r') {
				_sb.append(ch);
			}
		}

		public void write(char[] buffer, int offset, int length) {
			for (int i = 0; i < length; i++)
				write(buffer[offset + i]);
		}

		/**
		 * A partial line stays in _sb and is only logged once a newline follows it.
		 */
		public void flush() {
		}

		public void close() {
		}
	}
}
