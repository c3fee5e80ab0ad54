/*
 * Checks the default ExceptionMonitor through a DefaultIoFuture. A RuntimeException from a
 * listener is logged as a WARN on "myMina" to standard error and setValue returns, while an Error
 * thrown by a listener reaches the caller of setValue.
 */
package com.qq.nio.mina.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qq.nio.mina.core.future.DefaultIoFuture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DefaultExceptionMonitorTest {
	@Test
	public void minaListenerFailuresAreLoggedAndErrorsRethrown() {
		assertTrue(ExceptionMonitor.getInstance() instanceof DefaultExceptionMonitor);
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Standard error is captured so the log text can be checked, and restored in the finally
		// block even if setValue throws.
		System.setErr(new PrintStream(b, true));
		try {
			DefaultIoFuture f = new DefaultIoFuture(null);
			f.addListener(x -> { throw new IllegalStateException("listenerBoom"); });
			f.setValue("v");
		} finally {
			System.setErr(err);
		}
		String log = b.toString();
		assertTrue(log, log.contains(" WARN myMina Unexpected exception.") && log.contains("listenerBoom"));
		Error boom = new Error("boom");
		DefaultIoFuture g = new DefaultIoFuture(null);
		g.addListener(x -> { throw boom; });
		// Returning from the catch ends the test; reaching the throw below means setValue returned
		// normally.
		try {
			g.setValue("v");
		} catch (Error e) {
			assertSame(boom, e);
			return;
		}
		throw new AssertionError("Error not rethrown");
	}
}
