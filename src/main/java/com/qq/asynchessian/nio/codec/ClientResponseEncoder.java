/*
 * Encodes a HessianResponse as one buffer: a version-2 header followed by the raw body bytes. It
 * follows the same steps as EncoderResponse.
 */
package com.qq.asynchessian.nio.codec;

import com.qq.nio.mina.core.buffer.IoBuffer;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.filter.codec.ProtocolEncoder;
import com.qq.nio.mina.filter.codec.ProtocolEncoderOutput;

public class ClientResponseEncoder implements ProtocolEncoder {

	@Override
	public void dispose(IoSession session) throws Exception {
		
	}

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		HessianResponse response = (HessianResponse)message;
		byte[] body = response.body;
		int seq = response.seq;
		String serverName = response.serverName;
		
		// The three-argument constructor sets the needReply byte to 1. The version must be set to
		// 2 before encodeHeader, because encodeHeader picks the layout from it.
		HessianTcpHeader header = new HessianTcpHeader(response.body.length,seq,serverName);
		header._version = 2;
		header.sendTime = response.sendTime;
		header.receiveTime = response.receiveTime;
		
		byte[] headBytes = HessianTcpHeader.encodeHeader(header);
		// encodeHeader is what sets header.allLen (header length plus body length), so this
		// allocation has to come after that call.
		IoBuffer AllBuffer =IoBuffer.allocate(header.allLen);
        AllBuffer.put(headBytes);
        AllBuffer.put(body).flip();
        
        out.write(AllBuffer);
	}

	public void disposeEncoder(IoSession session) throws Exception {
		
	}
}
