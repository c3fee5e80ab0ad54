/*
 * Tests ClientSessionFactory against a local ServerSocket that never calls accept. Connections
 * still complete in its backlog, so sessions open without any server code. Recorder keeps the open
 * and close events the factory reports, and await polls those lists, or the pool's own list, until
 * an expected size is reached. The first test follows one closed session out of the pool and its
 * replacement in. The second checks that a supplied SocketSessionConfig reaches the sessions.
 */
package com.qq.asynchessian.nio;

import static org.junit.Assert.*;

import com.qq.asynchessian.nio.codec.ClientCodeFactory;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.transport.socket.DefaultSocketSessionConfig;
import com.qq.nio.mina.transport.socket.SocketSessionConfig;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ClientSessionFactoryTest {
	/**
	 * The lists are copy-on-write because I/O threads add events while the test thread reads them.
	 */
	static class Recorder implements ClientSessionHandler {
		final List<IoSession> opened = new CopyOnWriteArrayList<IoSession>(), closed = new CopyOnWriteArrayList<IoSession>();
		public void sessionOpened(IoSession s) { opened.add(s); }
		public void sessionClosed(IoSession s) { closed.add(s); }
		public void exceptionCaught(IoSession s, Throwable cause) {}
		public void messageReceived(IoSession s, Object message) {}
		public void messageSent(IoSession s, Object message) {}
		public void sessionCreated(IoSession s) {}
		public void sessionIdle(IoSession s, IdleStatus status) {}
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, and then asserts, so a miss reports the
	 * actual size.
	 */
	static void await(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() != size; i++)
			Thread.sleep(50);
		assertEquals(size, list.size());
	}

	/** A pool made with a host name, not a numeric IP, still finds and replaces its closed sessions. */
	@Test
	public void poolKeepsItsMinimumAndDropsClosedSessions() throws Exception {
		ServerSocket peer = new ServerSocket(0);
		int port = peer.getLocalPort();
		Recorder rec = new Recorder();
		ClientSessionFactory f = new ClientSessionFactory("tcp", rec, new ClientCodeFactory());
		try {
			f.setMinConnSize(3, "localhost", port);
			IoSession first = f.getSocketSession("localhost", port);
			// The pool is keyed by the factory's name, a dash, then host:port, for example
			// "tcp-localhost:40000".
			List<IoSession> list = f.sessionPoolMap.get("tcp-localhost:" + port).sessionList;
			assertEquals(3, list.size());
			// A second request hands out a different session from the same pool of three.
			assertNotSame(first, f.getSocketSession("localhost", port));
			await(rec.opened, 3);
			// After the close, the session must leave the pool, a fourth open event must replace
			// it, and the pool must be back to three.
			first.close(true);
			await(rec.closed, 1);
			assertFalse(list.contains(first));
			await(rec.opened, 4);
			await(list, 3);
			assertFalse(list.contains(first));
		} finally {
			// Runs even when an assertion fails, so the minimum is lowered to zero before the peer
			// socket goes away.
			f.setMinConnSize(0, "localhost", port);
			peer.close();
		}
	}

	@Test
	public void suppliedConfigReachesTheSessions() throws Exception {
		ServerSocket peer = new ServerSocket(0);
		SocketSessionConfig config = new DefaultSocketSessionConfig();
		// Both-idle time is set to 1 second so the test can read that exact value back from a
		// pooled session.
		config.setIdleTime(IdleStatus.BOTH_IDLE, 1);
		ClientSessionFactory f = new ClientSessionFactory("tcp", new Recorder(), new ClientCodeFactory(), config);
		try {
			f.setMinConnSize(1, "127.0.0.1", peer.getLocalPort());
			assertEquals(1, f.getSocketSession("127.0.0.1", peer.getLocalPort()).getConfig().getBothIdleTime());
		} finally {
			f.setMinConnSize(0, "127.0.0.1", peer.getLocalPort());
			peer.close();
		}
	}
}
