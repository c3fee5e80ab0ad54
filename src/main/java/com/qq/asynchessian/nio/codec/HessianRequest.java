package com.qq.asynchessian.nio.codec;

/**
 * One Hessian call frame on the TCP transport: the call's sequence number, the name of the
 * service it is for, whether a reply is wanted, and the Hessian call bytes.
 */
public class HessianRequest {
	public int seq;
	public String serverName;
	public boolean needReply;
	public byte[] body;
	public long sendTime;
	public long receiveTime;

	public HessianRequest(int seq, String serverName, boolean needReply, byte[] body) {
		this.seq = seq;
		this.serverName = serverName;
		this.needReply = needReply;
		this.body = body;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
}
