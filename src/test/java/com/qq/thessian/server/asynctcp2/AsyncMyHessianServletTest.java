/*
 * Reruns the inherited async servlet tests with the server opening the TCP port itself. build()
 * passes a free loopback port and host as context parameters and adds AsyncHessianAcceptorListen,
 * and the test checks that the listener bound and that a TCP request gets counted.
 */
package com.qq.thessian.server.asynctcp2;

import static org.junit.Assert.assertTrue;

import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;

import org.junit.Test;

public class AsyncMyHessianServletTest extends com.qq.thessian.server.async.AsyncMyHessianServletTest {
	int port;

	protected Class<?> servlet() {
		return AsyncMyHessianServlet.class;
	}

	protected TestServer build(String... more) throws Exception {
		return super.build().contextParam("hessianTcpPort", "" + (port = TestServer.freePort()))
				.contextParam("hessianTcpHost", "127.0.0.1").listener(new AsyncHessianAcceptorListen());
	}

	@Test
	public void acceptorCountsRequests() throws Exception {
		assertTrue(AsyncHessianAcceptorListen.getBindSuccess());
		long before = AsyncTessianHandler.receivedCount.get();
		THessianProxyFactory f = new THessianProxyFactory();
		f.setReadTimeout(300);
		Up up = (Up) f.create(Up.class, "http://127.0.0.1:1/x?tcp=127.0.0.1:" + port + "/asyncTcp2Up");
		fault(() -> up.plain(1));
		// Polls up to 100 times 20 ms, about 2 s, since the counter can rise after the 300 ms read
		// timeout has ended the call.
		for (int i = 0; i < 100 && AsyncTessianHandler.receivedCount.get() == before; i++)
			Thread.sleep(20);
		assertTrue(AsyncTessianHandler.receivedCount.get() > before);
	}
}
