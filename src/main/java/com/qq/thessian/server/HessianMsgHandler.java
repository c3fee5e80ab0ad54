/*
 * Runnable that serves one decoded Hessian request on a worker thread. It looks up the
 * HessianProcess registered in TessianHandler under the request's server name and runs it on the
 * request body with an in-memory output buffer. When the request needs a reply, it writes back a
 * response carrying the same sequence number and server name. The per-server handling count is
 * raised at the start and lowered in finally, so it drops even when handling fails.
 */
package com.qq.thessian.server;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.transport.socket.nio.NioSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class HessianMsgHandler implements Runnable {

    private static Logger logger = Logger.getLogger("myMina");
    IoSession session;
    HessianRequest request;

    public HessianMsgHandler(IoSession session, HessianRequest message) {
        this.session = session;
        request = message;
    }

    public void run() {
        handlerRequest();
    }

    public void handlerRequest() {
        try {
            TessianHandler.incrementHandlingCount(request.serverName);
            HessianResponse response = null;
            // The response is built only when a reply is expected, and every later use of it is
            // guarded by the same needReply check.
            if (request.needReply) {
                response = new HessianResponse();
                response.setReceiveTime(request.getReceiveTime());
                response.seq = request.seq;
                response.serverName = request.serverName;
            }
            HessianProcess process = TessianHandler.getHessianProcess(request.serverName);
            // With no registered process, a needed reply is still sent, but with no body set.
            if (null == process) {
                logger.error("ERROR, not exits " + request.serverName + " process");
            } else {
                InputStream is = new ByteArrayInputStream(request.body);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    String remoteAddress = "?";
                    // NIO sessions report only the client IP without the port. Other session types
                    // use the address's full string form, and '?' is used when there is no
                    // address.
                    if (null != session.getRemoteAddress()) {
                        if (session instanceof NioSession) {
                            InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
                            remoteAddress = address.getAddress().getHostAddress();
                        } else {
                            remoteAddress = session.getRemoteAddress().toString();
                        }
                    }
                    process.handlerRequest(request, "", remoteAddress, is, os, request.needReply);
                } catch (RuntimeException e) {
                    process.handlerFault(is, os, e);
                }catch (Throwable e) {
                    e.printStackTrace();
                    process.handlerFault(is, os, e);
                }
                 
                byte[] replyBuf = os.toByteArray();
                if (request.needReply) {
                    response.body = replyBuf;
                }
            }
            if (request.needReply) {
                try {
                    response.setSendTime(System.currentTimeMillis());
                    session.write(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("write msg to buffer error: " + e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("handler Exception:" + ex);
        }catch (Throwable ex) {
            ex.printStackTrace();
            logger.error("handler Throwable:" + ex);
        } finally {
            TessianHandler.decrementHandlingCount(request.serverName);
        }
    }
}
