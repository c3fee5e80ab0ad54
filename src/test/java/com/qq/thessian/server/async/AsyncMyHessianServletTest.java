/*
 * Runs a two-tier setup. A class-wide "down" server serves DownImpl, and each test builds a fresh
 * "up" server whose UpImpl calls down through a Hessian proxy. /sync is served plainly. /up sits
 * behind AsyncContainerFilter with a 1000 ms timeout and logs access under the servlet class name.
 * servlet() and build() are overridable so a subclass can rerun these tests with another servlet
 * class or extra parameters.
 */
package com.qq.thessian.server.async;

import static org.junit.Assert.*;

import com.qq.tac2.container.AsyncContainerFilter;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.tac2.jdt.share.AsyncClientRuntimeInfo;
import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.server.THessianServlet;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncMyHessianServletTest {
	public interface Up {
		int plain(int a);

		String call(int w) throws Exception;
	}

	public interface Down {
		String hello();

		void fault() throws IOException;

		String slow() throws InterruptedException;
	}

	public interface AsyncDown extends Down {
		boolean tacAsync_hello(AsyncClientInfoBox b);

		boolean tacAsync_fault(AsyncClientInfoBox b);

		boolean tacAsync_slow(AsyncClientInfoBox b);
	}

	/**
	 * Sleeps 2500 ms, longer than the filter's 1000 ms timeout, so a call reaching it through /up
	 * ends in "page timeout."
	 */
	public static class DownImpl extends TestService implements Down {
		public String slow() throws InterruptedException {
			Thread.sleep(2500);
			return "late";
		}
	}

	public static class UpImpl implements Up {
		/**
		 * Set by startDown before any up server is built, so every UpImpl proxy points at the down
		 * server.
		 */
		static String url;

		AsyncDown down() throws Exception {
			return (AsyncDown) new THessianProxyFactory().create(AsyncDown.class, url);
		}

		public int plain(int a) {
			return a + 1;
		}

		public String call(int w) throws Exception {
			return "sync:" + down().hello();
		}

		/**
		 * w picks the downstream call: 0 is hello, 1 is fault, anything else is slow. The state
		 * object is stored in the box. When run is invoked, it either delegates to whatever
		 * getAsyncVariables returns or starts the chosen tacAsync call. A true result leaves the
		 * call pending; otherwise finishAsyncCall closes it. exitAsyncCall runs in every case.
		 */
		public boolean tacAsync_call(AsyncClientInfoBox box, final int w) throws Exception {
			final AsyncDown d = down();
			AsyncClientRuntimeInfo state = new AsyncClientRuntimeInfo() {
				public boolean run(AsyncClientInfoBox box) {
					try {
						box.enterAsyncCall();
						AsyncClientRuntimeInfo ri = box.getAsyncVariables();
						boolean f = ri != null ? ri.run(box)
								: w == 0 ? d.tacAsync_hello(box) : w == 1 ? d.tacAsync_fault(box) : d.tacAsync_slow(box);
						if (f)
							return true;
						box.finishAsyncCall();
					} finally {
						box.exitAsyncCall();
					}
					return false;
				}
			};
			box.setAsyncVariables(state);
			// Returns whether the call was left pending, which is the first run's result.
			return state.run(box);
		}
	}

	static TestServer down;
	protected TestServer server;

	@BeforeClass
	public static void startDown() throws Exception {
		down = new TestServer().servlet(THessianServlet.class, "/down", "home-class", DownImpl.class.getName(),
				"home-api", Down.class.getName()).start();
		UpImpl.url = down.url("/down");
	}

	@AfterClass
	public static void stopDown() throws Exception {
		down.stop();
	}

	protected Class<?> servlet() {
		return AsyncMyHessianServlet.class;
	}

	protected TestServer build(String... more) throws Exception {
		String[] p = { "home-class", UpImpl.class.getName(), "home-api", Up.class.getName() };
		// q is p extended to 6 plus the extra count. Slots 4 and 5 set the access logger to the
		// servlet class name, and the extras follow; for example, two extras give a length of 8.
		// /sync gets p alone, so it has no access logger.
		String[] q = java.util.Arrays.copyOf(p, 6 + more.length);
		q[4] = "access-logger";
		q[5] = servlet().getName();
		System.arraycopy(more, 0, q, 6, more.length);
		return new TestServer().servlet(servlet(), "/sync", p).servlet(servlet(), "/up", q)
				.filter(AsyncContainerFilter.class, "/up", "timeout", "1000");
	}

	@Before
	public void start() throws Exception {
		// Built per test, unlike the down server, so each test starts with a fresh up server.
		server = build().start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Turns a call into its exception message, or "no fault: " plus its result, so the assertions
	 * can check text. String.valueOf turns a null message into "null".
	 */
	protected static String fault(Callable<?> c) {
		try {
			return "no fault: " + c.call();
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		}
	}

	@Test
	public void loggerClassThatCannotBeLoadedLeavesTheServletUnavailable() throws Exception {
		// logger-class names a class that cannot be loaded; the test expects any call to get HTTP
		// 503.
		TestServer bad = new TestServer().servlet(servlet(), "/bad", "home-class", UpImpl.class.getName(), "home-api",
				Up.class.getName(), "access-logger", "bad", "logger-class", "no.such.Logger")
				.filter(AsyncContainerFilter.class, "/bad", "timeout", "1000").start();
		try {
			Up up = (Up) new THessianProxyFactory().create(Up.class, bad.url("/bad"));
			String error = fault(() -> up.plain(1));
			assertTrue(error, error.contains("HTTP response code: 503"));
		} finally {
			bad.stop();
		}
	}

	@Test
	public void servesSyncAndSuspendedCalls() throws Exception {
		THessianProxyFactory f = new THessianProxyFactory();
		Up sync = (Up) f.create(Up.class, server.url("/sync"));
		assertEquals(3, sync.plain(2));
		assertEquals("sync:Hello, world", sync.call(0));
		try (LogCapture log = new LogCapture()) {
			Up up = (Up) f.create(Up.class, server.url("/up"));
			assertEquals(8, up.plain(7));
			assertEquals("Hello, world", up.call(0));
			assertTrue(fault(() -> up.call(1)).contains("sample fault"));
			// call(2) reaches slow, whose 2500 ms exceed the 1000 ms filter timeout.
			assertTrue(fault(() -> up.call(2)).contains("page timeout."));
			String name = servlet().getName();
			// The timed-out call is awaited first. The lines for the earlier calls are then
			// expected to be present already, so they are given only 1 ms.
			assertNotNull(log.await(name, "$Up.call|2|500|", 2000));
			for (String s : new String[] { "$Up.plain|7|200|", "$Up.call|0|200|", "$Up.call|1|500|" }) {
				String line = log.await(name, s, 1);
				assertTrue(s, line != null && line.startsWith("127.0.0.1|"));
			}
		}
	}
}
