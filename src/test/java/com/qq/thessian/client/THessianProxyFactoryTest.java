/*
 * Drives THessianProxyFactory and GeneralHessianFactory against one embedded server that hosts two
 * servlets. /test serves TestService behind the Test API, and /svc serves SvcImpl with its
 * overloaded f. The tests cover the constructor variants, overload dispatch, connect and read
 * timeouts, and the access log line format, including argument truncation and stage timings. They
 * also cover the counters, equality and hashCode that a proxy answers locally without calling the
 * server. LogCapture gathers log lines by logger name, and a test may only read the lines recorded
 * while its capture is open.
 */
package com.qq.thessian.client;

import static org.junit.Assert.*;

import com.qq.jutil.oss.CallerMethodCounter;
import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.io.HessianRemoteObject;
import com.qq.thessian.server.THessianServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class THessianProxyFactoryTest {
	public interface Svc {
		String f(int a);

		String f(String s);

		String f(int a, int b);

		int slow(int ms) throws InterruptedException;
	}

	public static class SvcImpl implements Svc {
		public String f(int a) {
			return "int";
		}

		public String f(String s) {
			return "str";
		}

		public String f(int a, int b) {
			return "int,int";
		}

		public int slow(int ms) throws InterruptedException {
			Thread.sleep(ms);
			return ms;
		}
	}

	static TestServer server;
	static String url;
	/**
	 * Twenty-six letters, so truncation is visible. The test expects 15 characters in the log with
	 * the default logging factory and 5 when a length of 5 is given.
	 */
	static final String ABC = "abcdefghijklmnopqrstuvwxyz";

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer()
				.servlet(THessianServlet.class, "/test", "home-class", TestService.class.getName(), "home-api", Test.class.getName())
				.servlet(THessianServlet.class, "/svc", "home-class", SvcImpl.class.getName(), "home-api", Svc.class.getName()).start();
		url = server.url("/test");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@org.junit.Test
	public void everyFactoryCallsTheService() throws Exception {
		try (LogCapture log = new LogCapture()) {
			// Four of the five factories log under "cliFactories"; GeneralHessianFactory(true)
			// does not.
			Object[] factories = { new THessianProxyFactory("cliFactories"), new GeneralHessianFactory(true),
					new GeneralHessianFactory("cliFactories"), new GeneralHessianFactory("cliFactories", 3),
					new GeneralHessianFactory(new ClientLoggerImpl("cliFactories")) };
			for (Object f : factories) {
				// Only THessianProxyFactory needs its own cast; every other entry is a
				// GeneralHessianFactory.
				Test t = (Test) (f instanceof THessianProxyFactory ? ((THessianProxyFactory) f).create(Test.class, url)
						: ((GeneralHessianFactory) f).create(Test.class, url));
				assertEquals("Hello, world", t.hello());
				assertEquals(4, t.subtract(7, 3));
				try {
					t.fault();
					fail();
				} catch (IOException e) {
					assertEquals("sample fault", e.getMessage());
				}
			}
			// 12 lines are three calls (hello, subtract, fault) for each of the four logging
			// factories.
			assertEquals(12, log.lines("cliFactories").size());
		}
	}

	@org.junit.Test
	public void overloadsAndTimeouts() throws Exception {
		GeneralHessianFactory g = new GeneralHessianFactory(true);
		// With overloading on, the three f methods are told apart by argument types, so each must
		// reach its own implementation.
		g.setOverloadEnabled(true);
		g.setReadTimeout(1000);
		Svc s = (Svc) g.create(Svc.class, server.url("/svc"));
		assertEquals("int", s.f(1));
		assertEquals("str", s.f("a"));
		assertEquals("int,int", s.f(1, 2));
		assertEquals(10, s.slow(10));
		try {
			// A 3000 ms sleep exceeds the 1000 ms read timeout, so the call must fail with
			// HessianRuntimeException.
			s.slow(3000);
			fail();
		} catch (HessianRuntimeException e) {
		}
		final int[] seen = new int[2];
		// Overrides openConnection to record the timeouts put on the URLConnection. seen is an
		// array so the anonymous class can write into it.
		THessianProxyFactory f = new THessianProxyFactory() {
			protected URLConnection openConnection(URL u) throws IOException {
				URLConnection c = super.openConnection(u);
				seen[0] = c.getConnectTimeout();
				seen[1] = c.getReadTimeout();
				return c;
			}
		};
		f.setConnectTimeout(1234);
		f.setReadTimeout(2345);
		((Test) f.create(Test.class, url)).hello();
		assertArrayEquals(new int[] { 1234, 2345 }, seen);
	}

	@org.junit.Test
	public void logsEachCall() throws Exception {
		// Expected tail of a successful log line: status 200, a number, then four labelled
		// numbers.
		String cost = "\\|200\\|\\d+\\|_s:\\d+_c:\\d+_w:\\d+_r:\\d+";
		try (LogCapture log = new LogCapture()) {
			THessianProxyFactory f = new THessianProxyFactory("cliLog1");
			Test t = (Test) f.create(Test.class, url);
			t.echo(ABC);
			try {
				t.fault();
			} catch (IOException e) {
			}
			try {
				((Test) f.create(Test.class, url + "x")).hello();
				fail();
			} catch (HessianRuntimeException e) {
			}
			GeneralHessianFactory g = new GeneralHessianFactory("cliLog2", 5);
			// Without the URL the cliLog2 line must end right after the timings, as the pattern on
			// the last cliLog2 check requires.
			g.setPrintUrl(false);
			((Test) g.create(Test.class, url)).echo(ABC);
			String[] l1 = log.lines("cliLog1").toArray(new String[0]);
			assertEquals(3, l1.length);
			assertTrue(l1[0], l1[0].matches("127\\.0\\.0\\.1\\|echo\\|abcdefghijklmno" + cost + "\\|" + url));
			// A fault is logged with empty arguments and status 903, and still ends with the URL.
			assertTrue(l1[1], l1[1].startsWith("127.0.0.1|fault||903|"));
			assertTrue(l1[1], l1[1].endsWith("|" + url));
			assertTrue(l1[2], l1[2].matches("127\\.0\\.0\\.1\\|hello\\|\\|906\\|.*\\|" + url + "x"));
			assertEquals(1, log.lines("cliLog2").size());
			assertTrue(log.lines("cliLog2").get(0).matches("127\\.0\\.0\\.1\\|echo\\|abcde" + cost));
		}
		// Redirects System.err so that anything printed by a factory with no logger name, or an
		// empty one, would be caught. The test expects none of it to mention "unlogged".
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b, true));
		try {
			((Test) new THessianProxyFactory().create(Test.class, url)).echo("unlogged");
			((Test) new GeneralHessianFactory("").create(Test.class, url)).echo("unlogged");
		} finally {
			System.setErr(err);
		}
		assertFalse(b.toString(), b.toString().contains("unlogged"));
	}

	@org.junit.Test
	public void proxyAnswersCountersLocally() throws Exception {
		// Kept in seconds because getHessianLastResetTime is compared against it.
		int start = (int) (System.currentTimeMillis() / 1000);
		THessianProxyFactory f = new THessianProxyFactory();
		Test t = (Test) f.create(Test.class, url);
		HessianRemoteObject r = (HessianRemoteObject) t;
		CallerMethodCounter m = (CallerMethodCounter) t;
		// A maximal slow threshold keeps any call from counting as a timeout, so the timeout
		// counters stay 0 below.
		r.setHessianSlowTimeout(Integer.MAX_VALUE);
		t.hello();
		t.subtract(5, 2);
		for (int i = 0; i < 2; i++)
			try {
				t.fault();
			} catch (IOException e) {
			}
		// Trace: hello and subtract succeed (2), four calls in all, and the two faults in a row
		// give a continuous fail count of 2.
		assertArrayEquals(new int[] { 2, 4, 2, 0, 0 }, new int[] { r.getHessianSuccCount(), r.getHessianTotalCount(),
				r.getHessianContinuousFailCount(), r.getHessianTimeoutCount(), r.getHessianContinuousTimeoutCount() });
		assertEquals(new HashSet<String>(Arrays.asList("hello", "subtract", "fault")), m.getOssAllMethodCounter().keySet());
		assertEquals(Long.valueOf(2), m.getOssOneMethodCounter("fault").get("failed"));
		assertEquals(Long.valueOf(0), m.getOssOneMethodCounter("fault").get("success"));
		// The per-method counter is not cleared by resetHessianCounters. hello's success count
		// grows 1, then 2, then 4 after the two calls made after the reset.
		assertEquals(Long.valueOf(1), m.getOssOneMethodCounter("hello").get("success"));
		t.hello();
		// One success sets the continuous fail count back to 0.
		assertEquals(0, r.getHessianContinuousFailCount());
		r.resetHessianCounters();
		assertTrue(r.getHessianLastResetTime() >= start);
		// With a slow threshold of 0, each of the next two calls is counted as a timeout, giving
		// succ 2, total 2, timeouts 2.
		r.setHessianSlowTimeout(0);
		t.hello();
		t.hello();
		assertArrayEquals(new int[] { 2, 2, 2, 0 }, new int[] { r.getHessianSuccCount(), r.getHessianTotalCount(),
				r.getHessianTimeoutCount(), r.getHessianSlowTimeout() });
		assertEquals(Long.valueOf(4), m.getOssOneMethodCounter("hello").get("success"));
		assertEquals(url, r.getHessianURL());
		assertEquals(Test.class.getName(), r.getHessianType());
		// Proxies compare equal across factories when type and URL match, unequal for another URL
		// or a non-proxy, and hash like their URL.
		assertTrue(t.equals(new THessianProxyFactory().create(Test.class, url)));
		assertFalse(t.equals(f.create(Test.class, url + "x")));
		assertFalse(t.equals(url));
		assertEquals(new URL(url).hashCode(), t.hashCode());
		assertEquals("HessianProxy[" + url + "]", t.toString());
	}
}
