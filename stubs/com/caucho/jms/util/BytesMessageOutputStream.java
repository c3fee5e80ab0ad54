package com.caucho.jms.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Stand-in for Resin's stream onto a JMS BytesMessage, which Hessian 3.1.3's HessianJMSProxy
 * writes each call through (not in the hessian jar, so not relocated): every byte written goes
 * into the message body.
 */
public class BytesMessageOutputStream extends OutputStream {
	private final BytesMessage message;

	public BytesMessageOutputStream(BytesMessage message) {
		this.message = message;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		try {
			message.writeBytes(b, off, len);
		} catch (JMSException e) {
			throw new IOException(e.toString());
		}
	}
}
