package com.qq.thessian.client;

import com.qq.jutil.j4log.Logger;

/**
 * Writes one line a call to the named logger:
 * host|method|arg1,arg2|status|cost|remark|url, each argument cut to the log length (15 by
 * default) and the URL left out when it is empty.
 */
public class ClientLoggerImpl implements ClientLogger {
	private Logger logger;
	private int len = 15;

	public ClientLoggerImpl(String loggerName) {
		setLogger(loggerName);
	}

	public ClientLoggerImpl(String loggerName, int logLen) {
		setLogger(loggerName);
		setLogLen(logLen);
	}

	public void setLogger(String loggerName) {
		logger = Logger.getLogger(loggerName);
	}

	public void setLogLen(int len) {
		this.len = len;
	}

	public void addLog(String remoteHost, String serviceFun, Object[] args, int retCode, long timeCost,
			String errorMsg, String serviceUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append(remoteHost).append('|').append(serviceFun).append('|');
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = String.valueOf(args[i]);
				if (len > 0 && arg.length() > len)
					arg = arg.substring(0, len);
				sb.append(i > 0 ? "," : "").append(arg);
			}
		}
		sb.append('|').append(retCode).append('|').append(timeCost).append('|').append(errorMsg);
		if (serviceUrl != null && serviceUrl.length() > 0)
			sb.append('|').append(serviceUrl);
		logger.info(sb.toString());
	}
}
