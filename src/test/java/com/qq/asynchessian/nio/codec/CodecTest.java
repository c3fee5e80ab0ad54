/*
 * Round-trip tests for the Hessian TCP codec, run on a ProtocolCodecSession so encoders and
 * decoders work without a network. encode takes the one buffer an encoder queued. decode feeds a
 * byte stream in pieces cut at the given offsets, all through the same session, so a decoder must
 * keep partial frames between reads. The cases cover header layout for versions 1 and 2,
 * mixed-version request streams, response frames from two encoders, and frames with negative
 * lengths.
 */
package com.qq.asynchessian.nio.codec;

import static org.junit.Assert.*;

import com.qq.nio.mina.core.buffer.IoBuffer;
import com.qq.nio.mina.core.service.DefaultTransportMetadata;
import com.qq.nio.mina.core.session.IoSessionConfig;
import com.qq.nio.mina.filter.codec.ProtocolCodecSession;
import com.qq.nio.mina.filter.codec.ProtocolDecoder;
import com.qq.nio.mina.filter.codec.ProtocolEncoder;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class CodecTest {
	static ProtocolCodecSession session() {
		ProtocolCodecSession s = new ProtocolCodecSession();
		// The metadata marks the transport as connection-oriented and fragmenting and accepts any
		// message type (Object.class).
		s.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true, SocketAddress.class,
				IoSessionConfig.class, Object.class));
		return s;
	}

	static byte[] encode(ProtocolEncoder e, Object msg) throws Exception {
		ProtocolCodecSession s = session();
		e.encode(s, msg, s.getEncoderOutput());
		// Only the first queued buffer is read, so each encoder here is expected to write a
		// message as one buffer.
		IoBuffer b = (IoBuffer) s.getEncoderOutputQueue().poll();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		return bytes;
	}

	static byte[] cat(byte[]... parts) {
		// A fixed 200-byte buffer: parts totalling more than 200 bytes would overflow it.
		ByteBuffer b = ByteBuffer.allocate(200);
		for (byte[] p : parts)
			b.put(p);
		return Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * Cuts are absolute, ascending offsets: cuts 1 and 20 on 50 bytes feed [0,1), [1,20) and
	 * [20,50), the last piece always running to the end.
	 */
	static ProtocolCodecSession decode(ProtocolDecoder d, byte[] bytes, int... cuts) throws Exception {
		ProtocolCodecSession s = session();
		int from = 0;
		for (int to : cuts) {
			d.decode(s, IoBuffer.wrap(Arrays.copyOfRange(bytes, from, to)), s.getDecoderOutput());
			from = to;
		}
		d.decode(s, IoBuffer.wrap(Arrays.copyOfRange(bytes, from, bytes.length)), s.getDecoderOutput());
		return s;
	}

	@Test
	public void headerDecodesWhatItEncodes() {
		// Version 1 header for body length 5, seq 7, "svc", no reply: 14 fixed bytes plus the
		// 3-byte name give headLen 17, and adding the 5-byte body gives allLen 22.
		HessianTcpHeader h = HessianTcpHeader.decodeHeaderStart(HessianTcpHeader.encodeHeader(new HessianTcpHeader(5, 7, "svc", false)));
		assertEquals(1, h._version);
		assertEquals(0, h._needReply);
		assertEquals(Arrays.asList(7, 22, 5, 17, 3), Arrays.asList(h.seq, h.allLen, h.bodyLen, h.headLen, h.serverNameLen));
		// Version 2 adds send and receive times and always decodes needReply as 1: 34 fixed bytes
		// plus the 3-byte name give headLen 37, and adding the 5-byte body gives allLen 42.
		HessianTcpHeader v2 = new HessianTcpHeader((byte) 2, 5, 9, "svc");
		v2.sendTime = 11;
		v2.receiveTime = 22;
		h = HessianTcpHeader.decodeHeaderStart(HessianTcpHeader.encodeHeader(v2));
		assertEquals(2, h._version);
		assertEquals(1, h._needReply);
		assertEquals(Arrays.asList(9, 42, 5, 37, 3), Arrays.asList(h.seq, h.allLen, h.bodyLen, h.headLen, h.serverNameLen));
		assertEquals(Arrays.asList(11L, 22L), Arrays.asList(h.sendTime, h.receiveTime));
		assertEquals("svc", new String(h.serverNameByte));
	}

	@Test
	public void requestFramesAreRebuiltAcrossReads() throws Exception {
		byte[] body = { 'c', 1, 0, 'z' };
		HessianRequest r = new HessianRequest(3, "alpha", true, body);
		byte[] v2 = encode(new EncoderRequest(), r);
		// A version 1 request built by hand: a header for body length 2 followed by those two body
		// bytes.
		byte[] v1 = cat(HessianTcpHeader.encodeHeader(new HessianTcpHeader(2, 4, "beta", false)), new byte[] { 8, 9 });
		// The stream is version 2, version 1, version 2; the cuts fall inside the first frame and
		// three bytes into the version 1 frame, so headers and bodies arrive split.
		ProtocolCodecSession s = decode(new DecoderRequest(), cat(v2, v1, v2), 1, 20, v2.length + 3);
		for (Object[] want : new Object[][] { { 3, "alpha", true, body }, { 4, "beta", false, new byte[] { 8, 9 } }, { 3, "alpha", true, body } }) {
			HessianRequest got = (HessianRequest) s.getDecoderOutputQueue().poll();
			assertEquals(Arrays.asList(want[0], want[1], want[2]), Arrays.asList((Object) got.seq, got.serverName, got.needReply));
			assertArrayEquals((byte[]) want[3], got.body);
		}
		// An empty queue proves the decoder emitted no extra or duplicate request.
		assertTrue(s.getDecoderOutputQueue().isEmpty());
	}

	@Test
	public void responseFramesAreRebuiltAndBothEncodersAgree() throws Exception {
		HessianResponse r = new HessianResponse();
		r.seq = 6;
		r.serverName = "gamma";
		r.body = new byte[] { 'r', 1, 0, 'N', 'z' };
		r.sendTime = 100;
		r.receiveTime = 90;
		byte[] frame = encode(new EncoderResponse(), r);
		// The server and client response encoders must produce identical bytes for the same
		// response.
		assertArrayEquals(frame, encode(new ClientResponseEncoder(), r));
		// Two copies of one frame, cut 10 bytes in and 30 bytes into the second copy.
		ProtocolCodecSession s = decode(new DecoderResponse(), cat(frame, frame), 10, frame.length + 30);
		for (int i = 0; i < 2; i++) {
			HessianResponse got = (HessianResponse) s.getDecoderOutputQueue().poll();
			assertEquals(Arrays.asList(6, "gamma", 100L, 90L), Arrays.asList((Object) got.seq, got.serverName, got.sendTime, got.receiveTime));
			assertArrayEquals(r.body, got.body);
		}
		assertTrue(s.getDecoderOutputQueue().isEmpty());
	}

	@Test
	public void negativeLengthsAreRejected() throws Exception {
		// Both frames are zero-padded after their fields: the version 1 frame carries -1 in its
		// first length field and the version 2 frame -5 in its last int. Every decoder must reject
		// both with IllegalArgumentException.
		byte[] v1 = ByteBuffer.allocate(20).put((byte) 1).put((byte) 1).putInt(-1).putInt(1).putInt(0).array();
		byte[] v2 = ByteBuffer.allocate(40).put((byte) 2).putInt(34).putInt(40).putInt(1).put((byte) 1).putLong(0).putLong(0).putInt(-5).array();
		for (ProtocolDecoder d : new ProtocolDecoder[] { new DecoderRequest(), new DecoderResponse() })
			for (byte[] frame : new byte[][] { v1, v2 })
				try {
					decode(d, frame);
					// fail() throws AssertionError, which the catch below does not take, so a
					// frame that decodes quietly fails the test.
					fail();
				} catch (IllegalArgumentException expected) {
				}
	}
}
