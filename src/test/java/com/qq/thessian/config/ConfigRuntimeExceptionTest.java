/*
 * Checks how ConfigRuntimeException builds its message and prints itself. For causes marked
 * DisplayableException or CompileException the message is the cause's own text; other causes give
 * their toString. print writes the message with HTML special characters escaped.
 */
package com.qq.thessian.config;

import static org.junit.Assert.assertEquals;

import com.qq.thessian.util.CompileException;
import com.qq.thessian.util.DisplayableException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ConfigRuntimeExceptionTest {
	/**
	 * Bare marker subclasses, so only the implemented interface decides how the message is built.
	 */
	static class Disp extends Exception implements DisplayableException {
		Disp(String m) { super(m); }
	}

	static class Comp extends Exception implements CompileException {
		Comp(String m) { super(m); }
	}

	@Test
	public void messageFromCauseAndEscapedPrint() {
		assertEquals("bad <x>", new ConfigRuntimeException(new Disp("bad <x>")).getMessage());
		assertEquals("line 3", new ConfigRuntimeException(new Comp("line 3")).getMessage());
		ConfigRuntimeException e = new ConfigRuntimeException(new IllegalStateException("a<b & \"c\">"));
		assertEquals("java.lang.IllegalStateException: a<b & \"c\">", e.getMessage());
		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		e.print(out);
		out.flush();
		// Worked escaping: < becomes &lt;, & becomes &amp;, " becomes &quot; and > becomes &gt;.
		assertEquals("java.lang.IllegalStateException: a&lt;b &amp; &quot;c&quot;&gt;", w.toString().trim());
	}
}
