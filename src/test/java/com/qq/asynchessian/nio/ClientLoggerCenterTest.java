package com.qq.asynchessian.nio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

public class ClientLoggerCenterTest {
	@Test
	public void clientPathIsWebAppRoot() throws Exception {
		File app = Files.createTempDirectory("app").toFile();
		File classes = new File(app, "WEB-INF/classes");
		classes.mkdirs();
		new File(classes, "j4log.property").createNewFile();
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
		try {
			ClientLoggerCenter.clientPath = null;
			assertEquals(app.getPath(), ClientLoggerCenter.getClientPath());
			t.setContextClassLoader(new URLClassLoader(new URL[0], null));
			assertEquals(app.getPath(), ClientLoggerCenter.getClientPath());
			ClientLoggerCenter.clientPath = null;
			assertEquals("", ClientLoggerCenter.getClientPath());
		} finally {
			t.setContextClassLoader(old);
			ClientLoggerCenter.clientPath = null;
		}
	}
}
