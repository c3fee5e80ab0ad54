package com.qq.thessian.server.asynctcp;

import com.qq.asynchessian.nio.codec.HessianRequest;
import com.qq.asynchessian.nio.codec.HessianResponse;
import com.qq.jutil.j4log.Logger;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.tac2.jdt.share.AsyncClientInfoBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs one TCP request through the process registered under its service name, on that service's
 * pool. A pass that ends suspended waits for resume(), which runs the next pass on the pool; a
 * resume that comes while a pass is still running starts the next pass once it ends, so two
 * passes never run at once. When the call is done, the reply (or the fault) is written to the
 * session unless the request wants none.
 */
public class AsyncHessianMsgHandler implements Runnable {
	private static final Logger logger = Logger.getLogger("myMina");

	private final ThreadPoolExecutor pool;
	private final IoSession session;
	private final HessianRequest request;
	private final AsyncClientInfoBox box;
	private final ByteArrayInputStream is;
	private final ByteArrayOutputStream os = new ByteArrayOutputStream();

	private boolean running;
	private boolean resumed;
	private boolean finished;

	public AsyncHessianMsgHandler(ThreadPoolExecutor pool, IoSession session, HessianRequest request) {
		this.pool = pool;
		this.session = session;
		this.request = request;
		this.is = new ByteArrayInputStream(request.body);
		this.box = new AsyncClientInfoBox(new TcpRquestResumer(this), new TcpRquestSuspender(this));
	}

	public void run() {
		synchronized (this) {
			if (running || finished)
				return;
			running = true;
			resumed = false;
		}
		byte[] reply = null;
		AsyncHessianProcess process = AsyncTessianHandler.getHessianProcess(request.serverName);
		try {
			box.setContinueRun(true);
			if (process.handlerRequest(box, request, remoteAddress(), is, os)) {
				synchronized (this) {
					running = false;
					if (resumed)
						pool.execute(this);
				}
				return;
			}
			reply = os.toByteArray();
		} catch (Throwable e) {
			logger.error("handler " + request.serverName + " request error " + e, e);
			try {
				ByteArrayOutputStream fault = new ByteArrayOutputStream();
				process.handlerFault(new ByteArrayInputStream(request.body), fault, e);
				reply = fault.toByteArray();
			} catch (Throwable ex) {
				logger.error("handler " + request.serverName + " fault error " + ex, ex);
			}
		}
		synchronized (this) {
			running = false;
			finished = true;
		}
		if (request.needReply && reply != null) {
			HessianResponse response = new HessianResponse();
			response.seq = request.seq;
			response.serverName = request.serverName;
			response.body = reply;
			response.setReceiveTime(request.getReceiveTime());
			response.setSendTime(System.currentTimeMillis());
			session.write(response);
		}
	}

	private String remoteAddress() {
		if (session.getRemoteAddress() instanceof InetSocketAddress)
			return ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
		return String.valueOf(session.getRemoteAddress());
	}

	public synchronized void suspend() {
		resumed = false;
	}

	public synchronized void resume() {
		if (running)
			resumed = true;
		else if (!finished)
			pool.execute(this);
	}
}
