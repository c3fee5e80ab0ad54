/*
 * Runnable that resumes the given AsyncHessianMsgHandler by calling its resume method.
 */
package com.qq.thessian.server.asynctcp;

public class TcpRquestResumer implements Runnable {

    AsyncHessianMsgHandler handler;

    public TcpRquestResumer(AsyncHessianMsgHandler handler) {
        this.handler = handler;
    }

    public void run() {
        handler.resume();
    }

}
