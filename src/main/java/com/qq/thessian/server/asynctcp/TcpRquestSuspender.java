/*
 * Runnable that suspends the given AsyncHessianMsgHandler by calling its suspend method.
 */
package com.qq.thessian.server.asynctcp;

public class TcpRquestSuspender implements Runnable {

    AsyncHessianMsgHandler handler;

    public TcpRquestSuspender(AsyncHessianMsgHandler handler) {
        this.handler = handler;
    }

    public void run() {
        handler.suspend();
    }

}
