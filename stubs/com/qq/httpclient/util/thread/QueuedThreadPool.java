package com.qq.httpclient.util.thread;

/**
 * Stand-in for the HTTP client library's thread pool: Jetty 6's QueuedThreadPool.
 */
public class QueuedThreadPool extends org.mortbay.thread.QueuedThreadPool {
}
