/*
 * Turns the byte stream of a server session into HessianRequest objects, one per frame, even when
 * a frame arrives over several reads. A DecoderState stored as a session attribute records
 * progress through the frame: version byte, fixed header, server name, then body. Each stage
 * returns false until enough bytes are buffered. Version 1 and the other positive versions use
 * different header layouts. After a full frame the key fields are cleared, so the next call starts
 * again at a version byte.
 */
package com.qq.asynchessian.nio.codec;

import com.qq.nio.mina.core.buffer.IoBuffer;
import com.qq.nio.mina.core.session.IoSession;
import com.qq.nio.mina.filter.codec.CumulativeProtocolDecoder;
import com.qq.nio.mina.filter.codec.ProtocolDecoderOutput;

public class DecoderRequest extends CumulativeProtocolDecoder {
	private static final String DECODER_STATE_KEY = DecoderRequest.class
			.getName()
			+ ".STATE";

	private static class DecoderState {
		byte version = -1;
		int allSize = -1;
		int seq = 0;
		byte needReply;
		int nameLen = -1;
		int headLen = 0;
		String serverName = null;
		long sendTime;
		long receiveTime;
	}

	public void disposeDecoder(IoSession session) throws Exception
	{
	}
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {

		// The state lives on the session rather than in the decoder, so a partly read frame
		// survives between reads of the same connection.
		DecoderState state = (DecoderState) session
				.getAttribute(DECODER_STATE_KEY);
		if (state == null) {
			state = new DecoderState();
			session.setAttribute(DECODER_STATE_KEY, state);
		}

		if (state.version == -1) {
			if (in.remaining() < 1)
				return false;
			state.version = in.get();
		}
		// Only a positive version byte leads into header parsing. Version 1 takes the short
		// layout; any other positive value takes the longer layout with a header length and two
		// timestamps.
		if ((state.version > 0) && (state.allSize == -1)) {
			if (state.version == 1) {
				if (in.remaining() < HessianTcpHeader._HEAD_START_LEN_1) {
					return false;
				}
				byte needReply = in.get();
				int allSize = in.getInt();
				int seq = in.getInt();
				int nameLen = in.getInt();
				// The long arithmetic stops allSize - nameLen - 14 from wrapping around. For
				// example, allSize 10 with nameLen 0 gives -4 and is rejected. Resetting version
				// lets a later call start over at a fresh version byte.
				if (nameLen < 0 || (long) allSize - nameLen - HessianTcpHeader._HEAD_START_LEN_1 < 0) {
					state.version = -1;
					throw new IllegalArgumentException("Invalid frame length: allSize="
							+ allSize + ", nameLen=" + nameLen);
				}
				state.needReply = needReply;
				state.allSize = allSize;
				state.seq = seq;
				state.nameLen = nameLen;
			} else {
				if (in.remaining() < HessianTcpHeader._HEAD_START_LEN_2) {
					return false;
				}
				int headLen = in.getInt();
				int allSize = in.getInt();
				int seq = in.getInt();
				byte needReply = in.get();
				
				long sendTime = in.getLong();
				long receiveTime = in.getLong();
				int nameLen = in.getInt();
				if (nameLen < 0 || headLen < 0 || allSize < headLen) {
					state.version = -1;
					throw new IllegalArgumentException("Invalid frame length: allSize="
							+ allSize + ", headLen=" + headLen + ", nameLen=" + nameLen);
				}
				state.headLen = headLen;
				state.needReply = needReply;
				state.allSize = allSize;
				state.seq = seq;
				state.nameLen = nameLen;
				state.sendTime = sendTime;
				state.receiveTime = receiveTime;
			}
		}

		if ((state.nameLen != -1) && (state.serverName == null)) {
			if (in.remaining() < state.nameLen) {
				return false;
			}
			byte[] buff = new byte[state.nameLen];
			in.get(buff);
			// Name bytes are decoded with the platform default charset, matching String.getBytes()
			// in HessianTcpHeader.
			state.serverName = new String(buff);
		}

		if (state.serverName != null) {
			int bodyLen = 0;
			if (state.version == 1) {
				bodyLen = state.allSize - state.nameLen - HessianTcpHeader._HEAD_START_LEN_1;
			} else {
				// For version 2 the body is everything after the header. For example, allSize 137
				// with headLen 37 (34 fixed bytes plus a 3-byte name) leaves 100 body bytes.
				bodyLen = state.allSize - state.headLen;
			}

			if (in.remaining() >= bodyLen) {
				byte[] buff = new byte[bodyLen];
				in.get(buff);
				boolean need = true;
				
				// Only a zero byte means no reply is needed; any other value asks for one.
				if (state.needReply == 0) {
					need = false;
				}
				
				HessianRequest request = new HessianRequest(state.seq,
						state.serverName, need, buff);
				request.sendTime = state.sendTime;
				request.receiveTime = state.receiveTime;
				// headLen, seq and the timestamps are not cleared here; the next header overwrites
				// only the fields its layout carries. Returning true lets the cumulative decoder
				// look for another frame in the bytes that remain.
				state.version = -1;
				state.allSize = -1;
				state.nameLen = -1;
				state.serverName = null;
				out.write(request);
				return true;
			}
		}
		return false;
	}

}
