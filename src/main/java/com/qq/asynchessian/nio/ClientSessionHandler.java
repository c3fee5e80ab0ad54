/*
 * Receives the connector events that ClientSessionFactory forwards, one method per IoHandler
 * callback with the same arguments; sessionClosed arrives after the factory has dropped the
 * session from its pool.
 */
package com.qq.asynchessian.nio;

import com.qq.nio.mina.core.session.IdleStatus;
import com.qq.nio.mina.core.session.IoSession;

public interface ClientSessionHandler {
    public void exceptionCaught(IoSession session, Throwable cause);

    public void messageReceived(IoSession session, Object message);

    public void messageSent(IoSession session, Object message);

    public void sessionClosed(IoSession session);

    public void sessionCreated(IoSession session);

    public void sessionIdle(IoSession session, IdleStatus status);

    public void sessionOpened(IoSession session);
}
