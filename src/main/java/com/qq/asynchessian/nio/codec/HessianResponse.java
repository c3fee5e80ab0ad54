package com.qq.asynchessian.nio.codec;

/**
 * One Hessian reply frame on the TCP transport: the sequence number and service name of the call
 * it answers, the Hessian reply bytes, and the server's receive and send times. The client adds
 * the time it received the frame and the session it came on.
 */
public class HessianResponse {
	public int seq;
	public String serverName;
	public byte[] body;
	public long sendTime;
	public long receiveTime;
	public long clientReceiveTime;
	public String sessionInfo;

	public int getSeq() {
		return seq;
	}

	public String getServerName() {
		return serverName;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}

	public long getClientReceiveTime() {
		return clientReceiveTime;
	}

	public void setClientReceiveTime(long clientReceiveTime) {
		this.clientReceiveTime = clientReceiveTime;
	}
}
