/*
 * End-to-end tests of asynchronous proxy calls. Api adds tacAsync_ methods that take an
 * AsyncClientInfoBox and return whether the request went out. Each Call gives the box a suspender
 * and a resumer that record events in order, the resumer with the outcome. One embedded server
 * hosts a normal and a slow service, both over HTTP and over a TCP port opened by
 * HessianAcceptorListen. The tests check results, faults, connection errors and timeouts, together
 * with the codes the ClientLogger records and the proxy counters.
 */
package com.qq.tac2.asyncclient.thessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qq.tac2.jdt.share.AsyncClientInfoBox;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.ClientLogger;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.io.HessianRemoteObject;
import com.qq.thessian.server.HessianAcceptorListen;
import com.qq.thessian.server.THessianServlet;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class AsyncCallTest {
	/**
	 * Each tacAsync_ method takes the box first and then the arguments of the Test method named
	 * after its prefix; its boolean is handed to Call.await as sent.
	 */
	public interface Api extends Test {
		boolean tacAsync_hello(AsyncClientInfoBox box);

		boolean tacAsync_subtract(AsyncClientInfoBox box, int a, int b);

		boolean tacAsync_fault(AsyncClientInfoBox box);
	}

	/**
	 * hello sleeps 4 seconds, longer than the calls below wait, so calls to /slow time out; if
	 * interrupted it still answers "late".
	 */
	public static class SlowService extends TestService {
		public String hello() {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
			return "late";
		}
	}

	/**
	 * Records "method:code" per call; the assertions below expect 200 for success, 902 for a
	 * fault, 903 for an HTTP 404, 905 when the request cannot be sent, and 900 for a timeout.
	 */
	static class Log implements ClientLogger {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		public void setLogger(String logger) {
		}

		public void setLogLen(int len) {
		}

		public void addLog(String host, String fun, Object[] args, int code, long cost, String msg, String url) {
			calls.add(fun + ":" + code);
		}

		/**
		 * Polls up to 100 times at 20 ms, about two seconds, and returns the list even if it is
		 * still short.
		 */
		List<String> await(int n) throws InterruptedException {
			for (int i = 0; i < 100 && calls.size() < n; i++)
				Thread.sleep(20);
			return calls;
		}
	}

	/** A box whose resumer records what the box holds; a slow suspender shows it runs before the call leaves. */
	static class Call {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final CountDownLatch resumed = new CountDownLatch(1);
		/**
		 * The resumer reads the box's outcome when it runs, so the recorded text shows what the
		 * box held at resume time; the latch lets await block until then.
		 */
		final AsyncClientInfoBox box = new AsyncClientInfoBox(new Runnable() {
			public void run() {
				events.add("resume " + outcome());
				resumed.countDown();
			}
		}, new Runnable() {
			// The 50 ms sleep before recording means "suspend" is found first right after the call
			// returns only if the suspender finished before the call returned.
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				events.add("suspend");
			}
		});

		String outcome() {
			try {
				return String.valueOf(box.getResult());
			} catch (AsyncThessianException e) {
				return e.getMessage();
			}
		}

		/**
		 * Requires exactly one suspend followed by one resume within 10 seconds; any extra event
		 * makes the list comparison fail.
		 */
		String await(boolean sent) throws Exception {
			assertTrue(sent);
			assertEquals("suspend", events.get(0));
			assertTrue(resumed.await(10, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("suspend", "resume " + outcome()), events);
			return outcome();
		}
	}

	static TestServer server;
	static int tcpPort;

	@BeforeClass
	public static void start() throws Exception {
		tcpPort = TestServer.freePort();
		// home-name sets the service name that a TCP URL names after the port.
		server = new TestServer()
				.servlet(THessianServlet.class, "/test", "home-class", TestService.class.getName(), "home-api",
						Test.class.getName(), "home-name", "asyncCallTest")
				.servlet(THessianServlet.class, "/slow", "home-class", SlowService.class.getName(), "home-api",
						Test.class.getName(), "home-name", "asyncCallTestSlow")
				.contextParam("hessianTcpPort", "" + tcpPort).contextParam("hessianTcpHost", "127.0.0.1")
				.listener(new HessianAcceptorListen()).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String tcp(String path, String name) {
		return server.url(path) + "?tcp=127.0.0.1:" + tcpPort + "/" + name;
	}

	static Api proxy(Log log, String url) throws Exception {
		return (Api) new THessianProxyFactory(log).create(Api.class, url);
	}

	/** Result, arguments and fault through the box, each call logged and counted. */
	static void callsAnswerThroughBox(String url) throws Exception {
		// subtract(7, 3) gives "4" through String.valueOf; after hello, subtract and fault, the
		// counters read 3 total, 2 successes, and 1 continuous failure because the fault came
		// last.
		Log log = new Log();
		Api api = proxy(log, url);
		Call hello = new Call(), subtract = new Call(), fault = new Call();
		assertEquals("Hello, world", hello.await(api.tacAsync_hello(hello.box)));
		assertEquals("4", subtract.await(api.tacAsync_subtract(subtract.box, 7, 3)));
		String error = fault.await(api.tacAsync_fault(fault.box));
		assertTrue(error, error.contains("sample fault"));
		try {
			// Once the box holds a fault, every getResult call throws, not just the first.
			fault.box.getResult();
			fail();
		} catch (AsyncThessianException expected) {
		}
		assertEquals(Arrays.asList("hello:200", "subtract:200", "fault:902"), log.calls);
		HessianRemoteObject counters = (HessianRemoteObject) api;
		assertEquals(3, counters.getHessianTotalCount());
		assertEquals(2, counters.getHessianSuccCount());
		assertEquals(1, counters.getHessianContinuousFailCount());
	}

	@org.junit.Test
	public void callsOverHttp() throws Exception {
		callsAnswerThroughBox(server.url("/test"));
	}

	@org.junit.Test
	public void callsOverTcp() throws Exception {
		callsAnswerThroughBox(tcp("/test", "asyncCallTest"));
	}

	@org.junit.Test
	public void httpErrorsReachTheBox() throws Exception {
		Log log = new Log();
		Call missing = new Call(), refused = new Call();
		// A missing path comes back as the 404 status message in the box and is logged as 903.
		assertEquals("http server response status: 404",
				missing.await(proxy(log, server.url("/missing")).tacAsync_hello(missing.box)));
		// A port from freePort is closed again, so the connection is refused and the box gets a
		// "can not send request" message.
		String url = "http://127.0.0.1:" + TestServer.freePort() + "/test";
		String error = refused.await(proxy(log, url).tacAsync_hello(refused.box));
		assertTrue(error, error.startsWith("can not send request"));
		Call noSession = new Call();
		// The TCP URL with its port swapped for a closed one fails the same way and is also logged
		// as 905.
		error = noSession.await(proxy(log, tcp("/test", "asyncCallTest").replace("" + tcpPort, "" + TestServer.freePort()))
				.tacAsync_hello(noSession.box));
		assertTrue(error, error.startsWith("can not send request"));
		assertEquals(Arrays.asList("hello:903", "hello:905", "hello:905"), log.await(3));
	}

	@org.junit.Test
	public void noAnswerInTimeGivesTimeoutOnce() throws Exception {
		Log log = new Log();
		Api http = proxy(log, server.url("/slow")), tcp = proxy(log, tcp("/slow", "asyncCallTestSlow"));
		Call overHttp = new Call(), overTcp = new Call();
		// begin marks the start so the later sleep can last until 5 seconds in, after the 4-second
		// hello would have answered.
		long begin = System.currentTimeMillis();
		http.tacAsync_hello(overHttp.box);
		tcp.tacAsync_hello(overTcp.box);
		String error = overHttp.await(true);
		assertTrue(error, error.startsWith("request timeout."));
		error = overTcp.await(true);
		// The two transports word their timeouts differently: HTTP "request timeout.", TCP "async
		// request timeout.".
		assertTrue(error, error.startsWith("async request timeout."));
		assertEquals(Arrays.asList("hello:900", "hello:900"), log.await(2));
		Thread.sleep(Math.max(0, begin + 5000 - System.currentTimeMillis()));
		// Still two events and two log entries after the late answer could have arrived, so a
		// timed-out call is resumed and logged only once.
		assertEquals(2, overHttp.events.size());
		assertEquals(2, overTcp.events.size());
		assertEquals(Arrays.asList("hello:900", "hello:900"), log.calls);
		assertEquals(1, ((HessianRemoteObject) http).getHessianTotalCount());
		assertEquals(0, ((HessianRemoteObject) tcp).getHessianSuccCount());
	}
}
