package com.qq.thessian.server;

import com.qq.jutil.j4log.Logger;

/**
 * The default access logger: one line a call to the named logger,
 * client|Api.method|arg1,arg2|status|cost|remark, each argument cut to the log length (15 by
 * default; 0 or less keeps it whole).
 */
public class CommonLogger implements AccessLogger {
	private Logger logger;
	private int logLen = 15;

	public void setLogger(String loggerName) {
		logger = Logger.getLogger(loggerName);
	}

	public void setLogLen(int logLen) {
		this.logLen = logLen;
	}

	public void addLog(String ip, String method, Object[] args, int status, long costTime, String errMsg) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip).append('|').append(method).append('|');
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = String.valueOf(args[i]);
				if (logLen > 0 && arg.length() > logLen)
					arg = arg.substring(0, logLen);
				sb.append(i > 0 ? "," : "").append(arg);
			}
		}
		sb.append('|').append(status).append('|').append(costTime).append('|').append(errMsg);
		logger.info(sb.toString());
	}
}
