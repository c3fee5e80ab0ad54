package com.qq.tac2.container;

import com.qq.tac2.jdt.share.AsyncClientInfoBox;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Plain stand-in for the async container that runs the async servlets. It gives each request a
 * suspender and a resumer (attributes tacAsync_suspender and tacAsync_resumer). When a dispatch
 * ends suspended, it waits for the resume, or for the timeout of init-param "timeout" (ms, 5000
 * by default), and then dispatches the same request again (after a timeout with the attribute
 * tacAsync_isTimeout set), until a dispatch ends unsuspended. The waiting holds the request's
 * thread, where the real container would free it.
 */
public class AsyncContainerFilter implements Filter {
	private long timeout = 5000;

	public void init(FilterConfig config) throws ServletException {
		String t = config.getInitParameter("timeout");
		if (t != null)
			timeout = Long.parseLong(t.trim());
	}

	private static final class State {
		boolean suspended;
		boolean resumed;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		final State state = new State();
		request.setAttribute("tacAsync_suspender", new Runnable() {
			public void run() {
				synchronized (state) {
					state.suspended = true;
					state.resumed = false;
				}
			}
		});
		request.setAttribute("tacAsync_resumer", new Runnable() {
			public void run() {
				synchronized (state) {
					state.resumed = true;
					state.notifyAll();
				}
			}
		});
		while (true) {
			chain.doFilter(request, response);
			boolean timedOut;
			synchronized (state) {
				if (!state.suspended)
					return;
				state.suspended = false;
				long end = System.currentTimeMillis() + timeout;
				long left;
				while (!state.resumed && (left = end - System.currentTimeMillis()) > 0) {
					try {
						state.wait(left);
					} catch (InterruptedException e) {
						throw new ServletException(e);
					}
				}
				timedOut = !state.resumed;
				state.resumed = false;
			}
			if (timedOut)
				request.setAttribute("tacAsync_isTimeout", Boolean.TRUE);
			else
				request.removeAttribute("tacAsync_isTimeout");
			AsyncClientInfoBox box = (AsyncClientInfoBox) request.getAttribute("__asyncbox__");
			if (box != null)
				box.setSyncFlag(false);
		}
	}

	public void destroy() {
	}
}
