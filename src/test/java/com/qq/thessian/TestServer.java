/*
 * Servlets, filters, context params and listeners are added before start(); port() and url() are
 * meaningful only afterwards, because port 0 is bound when the server starts.
 */
package com.qq.thessian;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.EventListener;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Jetty 6 hosting servlets, filters and listeners for the tests, on a free port. Init-params are
 * given as name, value pairs; every servlet is initialised when the server starts.
 */
public class TestServer {
	/**
	 * Port 0 lets the system pick a free port; port() reads it back from the first connector.
	 */
	private final Server server = new Server(0);
	private final Context context = new Context(server, "/", Context.NO_SESSIONS);

	public TestServer servlet(Class<?> servletClass, String path, String... initParams) {
		ServletHolder holder = new ServletHolder(servletClass);
		// An odd number of init params leaves a name without a value, and reading initParams[i +
		// 1] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < initParams.length; i += 2)
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		holder.setInitOrder(1);
		context.addServlet(holder, path);
		return this;
	}

	public TestServer filter(Class<?> filterClass, String path, String... initParams) {
		FilterHolder holder = new FilterHolder(filterClass);
		for (int i = 0; i < initParams.length; i += 2)
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		context.addFilter(holder, path, Handler.DEFAULT);
		return this;
	}

	@SuppressWarnings("unchecked")
	public TestServer contextParam(String name, String value) {
		// Context params must be set before start so listeners and servlets see them when the
		// context initialises; Jetty 6 returns a raw map, hence the suppression.
		context.getInitParams().put(name, value);
		return this;
	}

	public TestServer listener(EventListener listener) {
		context.addEventListener(listener);
		return this;
	}

	public TestServer start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int port() {
		return server.getConnectors()[0].getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/**
	 * The socket is closed before returning, so the port is free only at that moment.
	 */
	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}
}
