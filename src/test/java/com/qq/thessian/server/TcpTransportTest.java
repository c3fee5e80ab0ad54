/*
 * Checks Hessian calls carried over TCP instead of HTTP. HessianAcceptorListen is registered with
 * the hessianTcpPort and hessianTcpHost context params, which point it at a free local port.
 * Clients reach a service by adding ?tcp=host:port/home-name to the servlet URL. The tests cover
 * plain calls and their access log lines, many threads sharing one proxy, an unknown service name
 * and a read timeout.
 */
package com.qq.thessian.server;

import static org.junit.Assert.*;

import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class TcpTransportTest {
	public interface Api extends Test {
		String sleep(int ms) throws InterruptedException;
	}

	public static class Svc extends TestService implements Api {
		public String sleep(int ms) throws InterruptedException {
			Thread.sleep(ms);
			return "woke";
		}
	}

	static TestServer server;
	static int tcpPort;

	@BeforeClass
	public static void start() throws Exception {
		// Chosen before the server starts so the same port can go into both the context param and
		// every client URL.
		tcpPort = TestServer.freePort();
		server = new TestServer().contextParam("hessianTcpPort", "" + tcpPort).contextParam("hessianTcpHost", "127.0.0.1")
				.listener(new HessianAcceptorListen()).servlet(THessianServlet.class, "/tcp", "home-class",
						Svc.class.getName(), "home-api", Api.class.getName(), "home-name", "tcpTestSvc",
						"access-logger", "tcpTestAccess")
				.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static Api proxy(String name, long readTimeout) throws Exception {
		THessianProxyFactory f = new THessianProxyFactory();
		f.setReadTimeout(readTimeout);
		return (Api) f.create(Api.class, server.url("/tcp") + "?tcp=127.0.0.1:" + tcpPort + "/" + name);
	}

	@org.junit.Test
	public void callsAreAnsweredOverTcp() throws Exception {
		try (LogCapture log = new LogCapture()) {
			Api api = proxy("tcpTestSvc", 5000);
			assertEquals("Hello, world", api.hello());
			assertEquals(4, api.subtract(7, 3));
			assertEquals(3.5, api.echo(3.5));
			assertNotNull(log.await("tcpTestAccess", "|TcpTransportTest$Api.hello||200|", 2000));
			assertNotNull(log.await("tcpTestAccess", "|TcpTransportTest$Api.subtract|7,3|200|", 2000));
			assertNotNull(log.await("tcpTestAccess", "|TcpTransportTest$Api.echo|3.5|200|", 2000));
			try {
				api.fault();
				fail();
			} catch (RuntimeException e) {
				// Over TCP the service's IOException comes back wrapped, and its text is on the
				// cause.
				assertEquals("sample fault", e.getCause().getMessage());
			}
		}
	}

	@org.junit.Test
	public void concurrentCallersGetTheirOwnAnswers() throws Exception {
		final Api api = proxy("tcpTestSvc", 5000);
		api.hello(); // a pool being created can be empty for a racing caller, as documented
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			for (int i = 0; i < 8; i++) {
				final int t = i;
				results.add(pool.submit(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						for (int j = 0; j < 25; j++)
							if (api.subtract(t * 1000 + j, j) != t * 1000 || !("c" + t + j).equals(api.echo("c" + t + j)))
								return false;
						return true;
					}
				}));
			}
			for (Future<Boolean> r : results)
				assertTrue(r.get(30, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}

	@org.junit.Test
	public void unknownServiceIsAnsweredWithAFaultAndSlowCallEndsInTimeout() throws Exception {
		// Case one: an unknown service name, called through hello. Case two: a real service that
		// sleeps 3000 ms against a 500 ms read timeout.
		for (Object[] c : new Object[][] { { "tcpTestNoSuchSvc", 0 }, { "tcpTestSvc", 3000 } }) {
			Api api = proxy((String) c[0], 500);
			long start = System.currentTimeMillis();
			try {
				if ((Integer) c[1] > 0)
					api.sleep((Integer) c[1]);
				else
					api.hello();
				fail();
			} catch (RuntimeException e) {
				// The unknown-name message is matched verbatim as the server words it.
				assertTrue(e.toString(), e.getMessage().contains((Integer) c[1] > 0 ? "timeout" : "not exits tcpTestNoSuchSvc threadPool"));
			}
			// Both cases must end within 2500 ms, so the 500 ms timeout must cut the 3000 ms sleep
			// short.
			assertTrue(System.currentTimeMillis() - start < 2500);
		}
	}
}
