package com.qq.jutil.j4log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the logging library's named logger: every call writes one line to standard error
 * with the time, the level, the logger's name and the message, and the stack trace after it.
 */
public class Logger {
	private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			loggers.putIfAbsent(name, new Logger(name));
			logger = loggers.get(name);
		}
		return logger;
	}

	private void log(String level, String message, Throwable t) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(time).append(' ').append(level).append(' ').append(name).append(' ').append(message);
		synchronized (Logger.class) {
			System.err.println(sb);
			if (t != null)
				t.printStackTrace(System.err);
		}
	}

	public void debug(String message) {
		log("DEBUG", message, null);
	}

	public void debug(String message, Throwable t) {
		log("DEBUG", message, t);
	}

	public void info(String message) {
		log("INFO", message, null);
	}

	public void info(String message, Throwable t) {
		log("INFO", message, t);
	}

	public void warn(String message) {
		log("WARN", message, null);
	}

	public void warn(String message, Throwable t) {
		log("WARN", message, t);
	}

	public void error(String message) {
		log("ERROR", message, null);
	}

	public void error(String message, Throwable t) {
		log("ERROR", message, t);
	}

	public void fatal(String message) {
		log("FATAL", message, null);
	}

	public void fatal(String message, Throwable t) {
		log("FATAL", message, t);
	}
}
