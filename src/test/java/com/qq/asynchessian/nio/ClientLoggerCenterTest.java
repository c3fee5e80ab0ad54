package com.qq.asynchessian.nio;

import static org.junit.Assert.*;

import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.server.THessianServlet;

import java.io.IOException;
import java.util.List;

public class ClientLoggerCenterTest {
	@org.junit.Test
	public void counterTaskLogsCallsPerUrlAndMethod() throws Exception {
		TestServer server = new TestServer().servlet(THessianServlet.class, "/clc", "home-class",
				TestService.class.getName(), "home-api", Test.class.getName()).start();
		try (LogCapture log = new LogCapture()) {
			String url = server.url("/clc");
			Test t = (Test) new THessianProxyFactory().create(Test.class, url);
			t.hello();
			t.hello();
			try {
				t.fault();
			} catch (IOException e) {
			}
			new ClientLoggerCenter.CounterTask().run();
			List<String> lines = log.lines("myHessianAccStat");
			assertTrue(lines.toString(), lines.contains(url + "|fault|0|0|1|"));
			assertEquals(1, lines.stream().filter(l -> l.matches(url + "\\|hello\\|2\\|\\d+\\|0\\|")).count());
			new ClientLoggerCenter.CounterTask().run();
			assertTrue(log.lines("myHessianAccStat").contains(url + "|hello|0|0|0|"));
		} finally {
			server.stop();
		}
	}
}
