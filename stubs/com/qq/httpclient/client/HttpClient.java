package com.qq.httpclient.client;

/**
 * Stand-in for the HTTP client library's client: Jetty 6's asynchronous HTTP client.
 */
public class HttpClient extends org.mortbay.jetty.client.HttpClient {
}
