/*
 * Exercises ClientLoggerCenter through its observable effects. The first test makes real proxy
 * calls to an embedded server, runs CounterTask by hand and reads the lines it writes to the
 * "myHessianAccStat" logger, where each line holds the URL, the method and three counts, separated
 * by "|". The second test drives getClientPath through the context class loader and the static
 * clientPath field. That field holds the last result, so the test clears it before each lookup it
 * wants fresh and again when it ends.
 */
package com.qq.asynchessian.nio;

import static org.junit.Assert.*;

import com.qq.thessian.LogCapture;
import com.qq.thessian.TestServer;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.example.TestService;
import com.qq.thessian.hessian.test.Test;
import com.qq.thessian.server.THessianServlet;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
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
			// The fault call must throw IOException; swallowing it lets the failure be counted and
			// the test go on.
			try {
				t.fault();
			} catch (IOException e) {
			}
			// CounterTask is run directly rather than waiting for a schedule, so the logged counts
			// are exactly those of the three calls above.
			new ClientLoggerCenter.CounterTask().run();
			List<String> lines = log.lines("myHessianAccStat");
			assertTrue(lines.toString(), lines.contains(url + "|fault|0|0|1|"));
			// The hello calls may be spread over more than one matching line, so the third field
			// (index 2 after splitting on "|") is summed; two calls in one line or one call in
			// each of two lines both give 2.
			assertEquals(2, lines.stream().filter(l -> l.matches(url + "\\|hello\\|\\d+\\|\\d+\\|0\\|"))
					.mapToInt(l -> Integer.parseInt(l.split("\\|")[2])).sum());
			// A second run must log hello with all three counts at zero, which holds only if the
			// first run cleared the counters it reported.
			new ClientLoggerCenter.CounterTask().run();
			assertTrue(log.lines("myHessianAccStat").contains(url + "|hello|0|0|0|"));
		} finally {
			server.stop();
		}
	}

	@org.junit.Test
	public void clientPathIsWebAppRoot() throws Exception {
		File app = Files.createTempDirectory("app").toFile();
		File classes = new File(app, "WEB-INF/classes");
		classes.mkdirs();
		new File(classes, "j4log.property").createNewFile();
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// The parent loader is null, so the lookup sees only the new classes directory and finds
		// the empty j4log.property placed there.
		t.setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
		try {
			// Clearing the field forces a fresh lookup; the expected root is the directory two
			// levels above WEB-INF/classes.
			ClientLoggerCenter.clientPath = null;
			assertEquals(app.getPath(), ClientLoggerCenter.getClientPath());
			// With a loader that sees nothing, the stored value is still returned, so the field
			// alone decides the second answer.
			t.setContextClassLoader(new URLClassLoader(new URL[0], null));
			assertEquals(app.getPath(), ClientLoggerCenter.getClientPath());
			ClientLoggerCenter.clientPath = null;
			// With the field cleared and nothing to find, the result is the empty string, not
			// null.
			assertEquals("", ClientLoggerCenter.getClientPath());
		} finally {
			// The old loader and an empty field are restored even when an assertion fails, so
			// other tests start from the same state.
			t.setContextClassLoader(old);
			ClientLoggerCenter.clientPath = null;
		}
	}
}
