/*
 * Reruns the inherited async servlet tests on AsyncMyHessianServlet with a MINA TCP acceptor in
 * front, and checks calls that arrive over TCP. bind() starts the acceptor once per class on a
 * free loopback port, with the codec filter ahead of AsyncTessianHandler; unbind() disposes of it,
 * and stop() ends each test's asyncTcpUp pool.
 */
package com.qq.thessian.server.asynctcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.asynchessian.nio.codec.ServerCodeFactory;
import com.qq.nio.mina.filter.codec.ProtocolCodecFilter;
import com.qq.nio.mina.transport.socket.nio.NioSocketAcceptor;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncMyHessianServletTest extends com.qq.thessian.server.async.AsyncMyHessianServletTest {
	static NioSocketAcceptor acceptor;
	static int port;

	@BeforeClass
	public static void bind() throws Exception {
		acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("TCP", new ProtocolCodecFilter(new ServerCodeFactory()));
		acceptor.setHandler(new AsyncTessianHandler());
		// The port is stored in the static field as it is bound, for the proxy URLs in the tests.
		acceptor.bind(new InetSocketAddress("127.0.0.1", port = TestServer.freePort()));
	}

	@AfterClass
	public static void unbind() {
		acceptor.dispose();
	}

	@After
	public void stop() throws Exception {
		super.stop();
		// Takes the asyncTcpUp pool out of the shared map and shuts it down, so the next test
		// starts without it; a null from remove would make this line throw.
		AsyncTessianHandler.ThreadPoolMap.remove("asyncTcpUp").shutdown();
	}

	protected Class<?> servlet() {
		return AsyncMyHessianServlet.class;
	}

	protected TestServer build(String... more) throws Exception {
		return super.build("home-name", "asyncTcpUp");
	}

	@Test
	public void answersTcpCalls() throws Exception {
		Up up = (Up) new THessianProxyFactory().create(Up.class,
				"http://127.0.0.1:1/x?tcp=127.0.0.1:" + port + "/asyncTcpUp");
		assertEquals(5, up.plain(4));
		assertEquals("Hello, world", up.call(0));
		THessianProxyFactory f = new THessianProxyFactory();
		f.setReadTimeout(3000);
		Up none = (Up) f.create(Up.class, "http://127.0.0.1:1/x?tcp=127.0.0.1:" + port + "/asyncTcpNone");
		// No pool is registered under asyncTcpNone, so the call must fault with this message.
		assertTrue(fault(() -> none.plain(4)).contains("not exits asyncTcpNone threadPool"));
	}
}
