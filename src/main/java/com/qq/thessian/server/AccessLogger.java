/*
 * Access log contract that takes one entry per call with client IP, method, arguments, status,
 * cost and error message. ServiceMethodCallStat counts every status other than STAUS_SUCCESS as a
 * failure.
 */
package com.qq.thessian.server;

public interface AccessLogger {
        public final static int STAUS_SUCCESS = 200;
        public final static int STAUS_NO_AUTHORITY = 400;  //无权限
        public final static int STAUS_USER_NOT_EXIST = 401;  //用户不存在
        public final static int STAUS_RESOURCE_NOT_EXIST = 402;  //资源不存在
        public final static int STAUS_UNKNOW_EXCEPTION = 410;  //未知异常
        public final static int STAUS_SQL_EXCEPTION = 411;  //SQL异常
        public final static int STAUS_FAIL = 500;  //操作失败
    
        public void setLogger(String loggerName);
	public void setLogLen(int logLen);
	public void addLog(String ip, String method, Object[] args, int status, long costTime, String errMsg);
}
