/*
 * Client-side codec factory: each session gets a new DecoderResponse for incoming replies and a
 * new EncoderRequest for outgoing calls, so both directions share one frame format.
 */
package com.qq.asynchessian.nio.codec;

import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.filter.codec.ProtocolCodecFactory;
import com.qq.nio.mina.filter.codec.ProtocolDecoder;
import com.qq.nio.mina.filter.codec.ProtocolEncoder;

public class ClientCodeFactory implements ProtocolCodecFactory {

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return new DecoderResponse();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return new EncoderRequest();
	}

}
