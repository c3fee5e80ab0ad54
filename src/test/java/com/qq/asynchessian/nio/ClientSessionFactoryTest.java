package com.qq.asynchessian.nio;

import static org.junit.Assert.*;

import com.qq.asynchessian.nio.codec.ClientCodeFactory;
import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ClientSessionFactoryTest {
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

	static void await(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() != size; i++)
			Thread.sleep(50);
		assertEquals(size, list.size());
	}

	@Test
	public void poolKeepsItsMinimumAndDropsClosedSessions() throws Exception {
		ServerSocket peer = new ServerSocket(0);
		int port = peer.getLocalPort();
		Recorder rec = new Recorder();
		ClientSessionFactory f = new ClientSessionFactory("tcp", rec, new ClientCodeFactory());
		try {
			f.setMinConnSize(3, "127.0.0.1", port);
			IoSession first = f.getSocketSession("127.0.0.1", port);
			List<IoSession> list = f.sessionPoolMap.get("tcp-127.0.0.1:" + port).sessionList;
			assertEquals(3, list.size());
			assertNotSame(first, f.getSocketSession("127.0.0.1", port));
			await(rec.opened, 3);
			first.close(true);
			await(rec.closed, 1);
			assertFalse(list.contains(first));
			await(rec.opened, 4);
			await(list, 3);
			assertFalse(list.contains(first));
		} finally {
			f.setMinConnSize(0, "127.0.0.1", port);
			peer.close();
		}
	}
}
