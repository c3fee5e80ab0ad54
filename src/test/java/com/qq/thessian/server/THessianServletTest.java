/*
 * Tests THessianServlet through real HTTP calls. The /test servlet serves TestService as home and
 * OverImpl as object, logs access under "servletTestAccess" with arguments cut to 3 characters,
 * and has debug on. The tests cover normal calls, faults, unknown methods, the POST-only rule,
 * object and meta-info addressing, log truncation and debug tracing through java.util.logging. A
 * second server, started and stopped inside one test, checks Service.init, a custom logger class,
 * per-client callee counters and cleanup on stop.
 */
package com.qq.thessian.server;

import static org.junit.Assert.*;

import com.qq.jagent.oss.CalleeReport;
import com.qq.jutil.util.Pair;
import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.HessianMetaInfoAPI;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.services.server.Service;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class THessianServletTest {
	/**
	 * Adds missing(), which the server API lacks, to provoke the "named: missing" error. Also adds
	 * HessianMetaInfoAPI so that _hessian_getAttribute can be called on the same proxy.
	 */
	public interface Api extends Test, HessianMetaInfoAPI {
		void missing();
	}

	public interface Over {
		int add(int a);

		int add(int a, int b);

		int boom();
	}

	public static class OverImpl implements Over {
		public int add(int a) {
			return a + 100;
		}

		public int add(int a, int b) {
			return a + b;
		}

		public int boom() {
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Implements Service so that the servlet's init hands it the config. The config is kept
	 * statically because the test needs the servlet name to look up the callee report.
	 */
	public static class Svc extends OverImpl implements Service {
		static ServletConfig config;

		public void init(ServletConfig c) {
			config = c;
		}

		public void destroy() {
		}
	}

	/**
	 * Prefixes every method with "T:" so its lines can be told apart once it is set as
	 * logger-class.
	 */
	public static class Tagged extends CommonLogger {
		public void addLog(String ip, String m, Object[] a, int s, long c, String e) {
			super.addLog(ip, "T:" + m, a, s, c, e);
		}
	}

	public static class Bean implements Serializable {
		String name;
		int n;

		public boolean equals(Object o) {
			return o instanceof Bean && ((Bean) o).name.equals(name) && ((Bean) o).n == n;
		}
	}

	static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer().servlet(THessianServlet.class, "/test", "home-class", TestService.class.getName(),
				"home-api", Test.class.getName(), "object-class", OverImpl.class.getName(), "object-api",
				Over.class.getName(), "access-logger", "servletTestAccess", "log-len", "3", "debug", "true").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static <T> T proxy(Class<T> api, String url, boolean overload) throws Exception {
		THessianProxyFactory f = new THessianProxyFactory();
		f.setOverloadEnabled(overload);
		return api.cast(f.create(api, url));
	}

	@org.junit.Test
	public void servesCallsFaultsPostOnlyObjectsAndMetaInfo() throws Exception {
		Api test = proxy(Api.class, server.url("/test"), false);
		assertEquals("Hello, world", test.hello());
		assertEquals(4, test.subtract(7, 3));
		List<Object> list = Arrays.asList((Object) 1, "a");
		assertEquals(list, test.echo(list));
		Map<String, Integer> map = Collections.singletonMap("k", 2);
		assertEquals(map, test.echo(map));
		Bean bean = new Bean();
		bean.name = "b";
		bean.n = 3;
		assertEquals(bean, test.echo(bean));
		test.nullCall();
		try {
			test.fault();
			fail();
		} catch (IOException e) {
			assertEquals("sample fault", e.getMessage());
		}
		try {
			test.missing();
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.getCause().getMessage().endsWith("named: missing"));
		}
		// A plain GET must be refused with status 500 and this exact reason phrase.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url("/test")).openConnection();
		assertEquals(500, c.getResponseCode());
		assertEquals("Hessian Requires POST", c.getResponseMessage());

		// ?id=1 addresses the object (OverImpl) instead of the home. Overloading is on so add(1)
		// gives 101 and add(1,2) gives 3.
		Over over = proxy(Over.class, server.url("/test?id=1"), true);
		assertEquals(101, over.add(1));
		assertEquals(3, over.add(1, 2));
		assertEquals(Test.class.getName(), test._hessian_getAttribute("java.api.class"));
		assertEquals(Over.class.getName(), test._hessian_getAttribute("java.object.class"));
		// Through ?ejbid= the object's API is reported as java.api.class and the home's API as
		// java.home.class, the reverse view of the home proxy above.
		HessianMetaInfoAPI meta = proxy(HessianMetaInfoAPI.class, server.url("/test?ejbid=1"), false);
		assertEquals(Over.class.getName(), meta._hessian_getAttribute("java.api.class"));
		assertEquals(Test.class.getName(), meta._hessian_getAttribute("java.home.class"));
	}

	@org.junit.Test
	public void logsEachCallCutToLogLen() throws Exception {
		try (LogCapture log = new LogCapture()) {
			Test test = proxy(Test.class, server.url("/test"), false);
			test.echo("abcdef");
			// log-len 3 cuts "abcdef" to "abc". The test waits up to 2000 ms for the line.
			String line = log.await("servletTestAccess", "Test.echo", 2000);
			assertTrue(line, line.matches("127\\.0\\.0\\.1\\|Test\\.echo\\|abc\\|200\\|\\d+\\|_s:\\d+_r:\\d+_i:\\d+_w:\\d+"));
			try {
				test.fault();
			} catch (IOException expected) {
			}
			line = log.await("servletTestAccess", "Test.fault", 2000);
			// A fault is logged with empty arguments and status 500.
			assertTrue(line, line.startsWith("127.0.0.1|Test.fault||500|"));
		}
	}

	@org.junit.Test
	public void debugWritesReadableStreams() throws Exception {
		Logger logger = Logger.getLogger(THessianServlet.class.getName());
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				lines.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(h);
		// FINE turns on the debug output. The level and handler are undone in finally so other
		// tests' logging is unchanged.
		logger.setLevel(Level.FINE);
		try {
			assertEquals(2, proxy(Test.class, server.url("/test"), false).subtract(9, 7));
		} finally {
			logger.setLevel(null);
			logger.removeHandler(h);
		}
		String all = lines.toString();
		assertTrue(all, all.matches(".*call 1.0,\\s+method \"subtract\",\\s+9,\\s+7, reply 1.0,\\s+2.*"));
	}

	@org.junit.Test
	public void initsServiceCountsPerClientAndLogsStatistics() throws Exception {
		// A separate server, so that stopping it at the end lets the test check that its callee
		// report is removed.
		TestServer b = new TestServer().servlet(THessianServlet.class, "/b", "home-class", Svc.class.getName(),
				"home-api", Over.class.getName(), "access-logger", "servletTestTagged", "logger-class",
				Tagged.class.getName()).start();
		// Runs the statistics task once before capture starts, so statistics from earlier calls
		// are written before capture begins.
		new ServiceLoggerCenter.CounterTask().run();
		try (LogCapture log = new LogCapture()) {
			String name = Svc.config.getServletName();
			Map<Pair<String, String>, Map<String, Long>> counts = CalleeReport.getCallee(name).getOssCalleeAllCounter();
			assertTrue(counts.toString(), counts.isEmpty());
			Over over = proxy(Over.class, b.url("/b"), true);
			assertEquals(105, over.add(5));
			assertEquals(7, over.add(3, 4));
			try {
				over.boom();
				fail();
			} catch (IllegalStateException e) {
				assertEquals("boom", e.getMessage());
			}
			new ServiceLoggerCenter.CounterTask().run();
			String m = "127.0.0.1|THessianServletTest$Over.";
			// boom, which always throws, is expected in exactly this statistics line.
			assertTrue(log.lines("myHessianServerAccStat").toString(), log.lines("myHessianServerAccStat").contains(m + "boom|0|0|-1|1|"));
			int adds = 0;
			// add may be reported in more than one line. The field after the method name is summed
			// and must reach 2, from add(5) and add(3,4).
			for (String l : log.lines("myHessianServerAccStat"))
				if (l.startsWith(m + "add|") && l.matches(".*add\\|\\d+\\|\\d+\\|-?\\d+\\|0\\|"))
					adds += Integer.parseInt(l.split("\\|")[2]);
			assertEquals(2, adds);
			// The Tagged logger's line must show the "T:" prefix, arguments "3,4" and the result
			// 7.
			assertTrue(log.await("servletTestTagged", "T:THessianServletTest$Over.add|3,4|200|", 2000).contains("|7__s:"));
			counts = CalleeReport.getCallee(name).getOssCalleeAllCounter();
			assertEquals(2L, (long) counts.get(Pair.makePair("127.0.0.1", "add")).get("success"));
			assertEquals(1L, (long) counts.get(Pair.makePair("127.0.0.1", "boom")).get("failed"));
		} finally {
			b.stop();
		}
		// After the server stops, no callee report remains for the servlet name.
		assertNull(CalleeReport.getCallee(Svc.config.getServletName()));
	}
}
