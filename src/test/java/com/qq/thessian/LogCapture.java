package com.qq.thessian;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records what the loggers (stubs/ j4log, one line each on standard error) write while it is
 * open, and still passes it on.
 */
public class LogCapture implements AutoCloseable {
	private final PrintStream original = System.err;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public LogCapture() {
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				original.write(b);
				synchronized (bytes) {
					bytes.write(b);
				}
			}
		}, true));
	}

	/**
	 * The messages that the named logger wrote at INFO.
	 */
	public List<String> lines(String loggerName) {
		String text;
		synchronized (bytes) {
			text = bytes.toString();
		}
		String marker = " INFO " + loggerName + " ";
		List<String> result = new ArrayList<String>();
		for (String line : text.split("\n")) {
			int i = line.indexOf(marker);
			if (i >= 0)
				result.add(line.substring(i + marker.length()).trim());
		}
		return result;
	}

	/**
	 * The first message of the named logger that contains text, waiting up to the timeout for it;
	 * null if none came.
	 */
	public String await(String loggerName, String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			for (String line : lines(loggerName))
				if (line.contains(text))
					return line;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public void close() {
		System.setErr(original);
	}
}
