/*
 * Round-trips objects through Hessian and Burlap streams held in memory. out() clears the shared
 * buffer and returns a writer on it, and read() wraps a copy of whatever has been written. So each
 * object must be fully written before read() is called, and the next out() discards it. The cases
 * are a bean traced through the debug stream, calendars, remote references and an input stream.
 */
package com.qq.thessian.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.thessian.burlap.io.AbstractBurlapResolver;
import com.qq.thessian.burlap.io.BurlapInput;
import com.qq.thessian.burlap.io.BurlapOutput;
import com.qq.thessian.burlap.io.BurlapRemote;
import com.qq.thessian.burlap.io.BurlapRemoteObject;
import com.qq.thessian.client.THessianProxyFactory;
import com.qq.thessian.hessian.test.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IoTest {
	public static class Bean {
		private String v;
		public String getName() { return v; }
		public void setName(String n) { v = n; }
	}

	public static class MyCal extends GregorianCalendar {
	}

	/**
	 * Shared by every test; out() resets it, and the Burlap case resets it by hand.
	 */
	static ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	static HessianOutput out(SerializerFactory f) {
		bytes.reset();
		HessianOutput out = new HessianOutput(bytes);
		out.setSerializerFactory(f);
		return out;
	}

	static HessianInput in(InputStream is, SerializerFactory f) {
		HessianInput in = new HessianInput(is);
		in.setSerializerFactory(f);
		return in;
	}

	/**
	 * toByteArray takes a copy, so a later reset does not disturb a reader already open on it.
	 */
	static InputStream read() {
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@org.junit.Test
	public void beanThroughDebugStream() throws Throwable {
		// Bean keeps its value in v but exposes getName/setName, and the trace is expected to show
		// "name". The property name therefore comes from the accessors, not the field.
		SerializerFactory f = new BeanSerializerFactory();
		Bean b = new Bean();
		b.setName("moon");
		HessianOutput out = out(f);
		out.startReply();
		out.writeObject(b);
		out.completeReply();
		StringWriter trace = new StringWriter();
		PrintWriter pw = new PrintWriter(trace);
		// The debug stream sits between the raw bytes and HessianInput and writes a readable trace
		// to pw as readObject consumes them.
		HessianInput in = in(new HessianDebugInputStream(read(), pw), f);
		in.startReply();
		assertEquals("moon", ((Bean) in.readObject()).getName());
		in.completeReply();
		// The trace is only checked after flushing, since PrintWriter buffers.
		pw.flush();
		String t = trace.toString();
		assertTrue(t, t.contains(Bean.class.getName()) && t.contains("\"name\"") && t.contains("\"moon\""));
	}

	@org.junit.Test
	public void calendarKeepsClassAndTime() throws Exception {
		// MyCal checks that the concrete subclass comes back, not just GregorianCalendar, along
		// with the 123456789 ms instant.
		for (Calendar c : new Calendar[] { new GregorianCalendar(), new MyCal() }) {
			c.setTimeInMillis(123456789L);
			out(new SerializerFactory()).writeObject(c);
			Calendar back = (Calendar) in(read(), new SerializerFactory()).readObject();
			assertEquals(c.getClass(), back.getClass());
			assertEquals(123456789L, back.getTimeInMillis());
		}
	}

	@org.junit.Test
	public void remotesAndStreams() throws Exception {
		// No call is made through this proxy, so the address is only carried as data in the
		// stream.
		String url = "http://127.0.0.1:1/remote";
		Object proxy = new THessianProxyFactory().create(Test.class, url);
		SerializerFactory f = new SerializerFactory();
		out(f).writeObject(proxy);
		HessianInput in = in(read(), f);
		// The resolver turns the serialized reference back into a HessianRemote that holds the
		// type and URL.
		in.setRemoteResolver(new AbstractHessianResolver());
		HessianRemote r = (HessianRemote) in.readObject();
		assertEquals(Test.class.getName() + " " + url, r.getType() + " " + r.getURL());
		// A Burlap remote written through HessianOutput is expected to come back as a
		// HessianRemote carrying its Burlap type and URL.
		out(f).writeObject(new BurlapRemoteObject() {
			public String getBurlapType() { return "BT"; }
			public String getBurlapURL() { return "bu"; }
		});
		r = (HessianRemote) in(read(), f).readObject();
		assertEquals("BT bu", r.getType() + " " + r.getURL());

		// The Burlap writer does not go through out(), so the buffer is cleared here.
		bytes.reset();
		BurlapOutput bo = new BurlapOutput(bytes);
		bo.writeObject(proxy);
		BurlapInput bi = new BurlapInput(read());
		bi.setRemoteResolver(new AbstractBurlapResolver());
		BurlapRemote br = (BurlapRemote) bi.readObject();
		assertEquals(Test.class.getName() + " " + url, br.getType() + " " + br.getURL());

		out(f).writeObject(new ByteArrayInputStream("streamed".getBytes()));
		// Asking for InputStream.class makes the reader return the payload as a stream, which is
		// then read byte by byte until -1.
		InputStream is = (InputStream) in(read(), f).readObject(InputStream.class);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int c; (c = is.read()) >= 0;)
			got.write(c);
		assertEquals("streamed", got.toString());
	}
}
