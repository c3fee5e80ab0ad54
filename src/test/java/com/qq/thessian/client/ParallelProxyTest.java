/*
 * Checks that proxies from ParallelProxyFactory return null straight away and hand each answer
 * back later through a ParallelFuture. The futures come from getCallbackFuture, oldest call first.
 * Server-side faults and error statuses surface only when get is called. SvcImpl's shared latch
 * proves that three calls were in flight at once. Every completed call is also written to a Rec
 * recorder, and the tests check those lines.
 */
package com.qq.thessian.client;

import static org.junit.Assert.*;

import com.qq.thessian.TestServer;
import com.qq.thessian.server.THessianServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParallelProxyTest {
	public interface Svc {
		String together(String id) throws InterruptedException;

		String fail() throws IOException;

		void ping();

		void take(Object o);
	}

	public static class SvcImpl implements Svc {
		/**
		 * Each together call counts the latch down and waits up to 5 s for the others. A reply
		 * ending in 3 therefore shows all three calls reached the server at once. If they ran one
		 * after another, the first would time out with count 2 and return "a1". The latch is
		 * static and never reset, so later together calls see count 0 and return at once.
		 */
		static final CountDownLatch LATCH = new CountDownLatch(3);

		public String together(String id) throws InterruptedException {
			LATCH.countDown();
			LATCH.await(5, TimeUnit.SECONDS);
			return id + (3 - LATCH.getCount());
		}

		public String fail() throws IOException {
			throw new IOException("boom");
		}

		public void ping() {
		}

		public void take(Object o) {
		}
	}

	/**
	 * Keeps only "fun|code|msg" per logged call, in a synchronized list so that concurrent addLog
	 * calls do not corrupt it. The tests' patterns expect msg itself to be two numbers joined by
	 * "|".
	 */
	static class Rec extends NoPrintLoggerImpl {
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		Rec() {
			super("");
		}

		public void addLog(String host, String fun, Object[] args, int code, long cost, String msg, String url) {
			lines.add(fun + "|" + code + "|" + msg);
		}
	}

	static TestServer server;
	/**
	 * Instance fields, so JUnit gives every test a new recorder and factory and its line counts
	 * start at zero.
	 */
	final Rec rec = new Rec();
	final ParallelProxyFactory factory = new ParallelProxyFactory(rec);

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer().servlet(THessianServlet.class, "/par", "home-class", SvcImpl.class.getName(),
				"home-api", Svc.class.getName()).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Pulls the oldest queued future off the proxy; the tests expect null once none remain.
	 */
	static ParallelFuture next(Svc p) {
		return ((Parallelable) p).getCallbackFuture();
	}

	@Test
	public void callsRunTogetherAndFuturesAnswerOldestFirst() throws Exception {
		Svc p = (Svc) factory.create(Svc.class, server.url("/par"));
		// The call itself yields null because its answer is only reachable through the queued
		// future.
		assertNull(p.together("a"));
		assertNull(p.together("b"));
		assertNull(p.together("c"));
		ParallelFuture first = next(p);
		assertEquals("a3", first.get());
		assertEquals("b3", next(p).get());
		assertEquals("c3", next(p).get());
		// Calling get again on an already answered future must give the same value, not consume a
		// new answer.
		assertEquals("a3", first.get());
		assertNull(next(p));
		assertEquals(3, rec.lines.size());
		for (String l : rec.lines)
			assertTrue(l, l.matches("together\\|200\\|\\d+\\|\\d+"));
	}

	@Test
	public void faultsAndErrorStatusesThrowAndAreLogged() throws Exception {
		Svc p = (Svc) factory.create(Svc.class, server.url("/par"));
		Svc missing = (Svc) factory.create(Svc.class, server.url("/missing"));
		// None of these three calls throws here; their failures must wait for get.
		p.fail();
		missing.together("x");
		missing.ping();
		ParallelFuture failed = next(p);
		// The fault future appears twice to show it throws on every get. next(missing) is the
		// together call sent to an unserved path.
		for (ParallelFuture f : new ParallelFuture[] { failed, next(missing), failed }) {
			try {
				f.get();
				fail();
			} catch (HessianRuntimeException expected) {
			}
		}
		// The void ping to the missing path is expected to complete with null and add no log line,
		// which is why only two lines are recorded.
		assertNull(next(missing).get());
		assertNull(next(missing));
		assertEquals(2, rec.lines.size());
		// The fault thrown by the service is expected under status 901, and the call to the
		// unserved path under 906.
		assertTrue(rec.lines.get(0), rec.lines.get(0).matches("fail\\|901\\|\\d+\\|\\d+"));
		assertTrue(rec.lines.get(1), rec.lines.get(1).matches("together\\|906\\|\\d+\\|\\d+"));
	}

	@Test
	public void callThatCannotBeWrittenQueuesNoFuture() throws Exception {
		Svc p = (Svc) factory.create(Svc.class, server.url("/par"));
		try {
			// Writing a bare Object is expected to fail during the call itself, so nothing is left
			// in the future queue.
			p.take(new Object());
			fail();
		} catch (RuntimeException expected) {
		}
		assertNull(next(p));
	}
}
