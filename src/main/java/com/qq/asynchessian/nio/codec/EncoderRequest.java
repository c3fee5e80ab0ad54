/*
 * Encodes an outgoing HessianRequest as a version-2 header plus the raw body, in one flipped
 * buffer.
 */
package com.qq.asynchessian.nio.codec;

import com.qq.nio.mina.core.buffer.IoBuffer;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.filter.codec.ProtocolEncoder;
import com.qq.nio.mina.filter.codec.ProtocolEncoderOutput;

public class EncoderRequest implements ProtocolEncoder {

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		HessianRequest request = (HessianRequest)message;
		// The three-argument constructor always sets the needReply byte to 1, so every request
		// encoded here asks for a reply.
		HessianTcpHeader header = new HessianTcpHeader(request.body.length,request.seq,request.serverName);
		header._version = 2;
		header.sendTime = request.sendTime;
		header.receiveTime = request.receiveTime;
		
		byte[] headBytes = HessianTcpHeader.encodeHeader(header);
		// The size comes from the returned header bytes, so it does not rely on the allLen that
		// encodeHeader stores in the header.
		IoBuffer AllBuffer =IoBuffer.allocate(headBytes.length + request.body.length);
        AllBuffer.put(headBytes).put(request.body).flip();
        
        out.write(AllBuffer);
	}

	@Override
	public void dispose(IoSession session) throws Exception {
		
	}

	public void disposeEncoder(IoSession session) throws Exception {
		
	}
}
