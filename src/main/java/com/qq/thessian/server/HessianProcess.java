/*
 * Processing contract that HessianMsgHandler calls. handlerRequest serves a request body read from
 * is and writes the reply to os, and handlerFault handles a failure on the same streams.
 */
package com.qq.thessian.server;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.thessian.io.AbstractHessianOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HessianProcess {

    public AbstractHessianOutput handlerRequest(HessianRequest request, String resourcePath, String remoteAddress, InputStream is, OutputStream os, boolean needReply) throws IOException, Throwable;

    public AbstractHessianOutput handlerFault(InputStream is, OutputStream os, Throwable ex) throws IOException, Throwable;
}
