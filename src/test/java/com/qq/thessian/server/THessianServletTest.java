package com.qq.thessian.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class THessianServletTest {
	static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer().servlet(THessianServlet.class, "/test", "home-class", TestService.class.getName(),
				"home-api", Test.class.getName(), "access-logger", "servletTestAccess").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@org.junit.Test
	public void servesCallsAndLogsEach() throws Exception {
		try (LogCapture log = new LogCapture()) {
			Test test = (Test) new THessianProxyFactory().create(Test.class, server.url("/test"));
			assertEquals("Hello, world", test.hello());
			assertEquals(4, test.subtract(7, 3));
			String line = log.await("servletTestAccess", "Test.subtract", 2000);
			assertTrue(line, line.startsWith("127.0.0.1|Test.subtract|7,3|200|"));
		}
	}
}
