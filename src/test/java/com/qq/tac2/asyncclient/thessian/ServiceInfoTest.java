/*
 * Checks that ServiceInfo splits a tcp=host[:port]/name query parameter off a service URL while
 * keeping the other parameters.
 */
package com.qq.tac2.asyncclient.thessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceInfoTest {
	static void check(String url, String rest, String host, int port, String name) {
		ServiceInfo s = new ServiceInfo(url);
		assertTrue(s.isUseTcp());
		assertEquals(rest, s.serviceUrl);
		assertEquals(host, s.tcpSerivceHost);
		assertEquals(port, s.tcpServicePort);
		assertEquals(name, s.tcpServiceName);
	}

	@Test
	public void splitsTcpParameter() {
		check("http://h/s?tcp=th:9100/svc", "http://h/s", "th", 9100, "svc");
		// With no port given, the port is 80; removing a middle tcp parameter also removes one
		// "&", leaving "a=1&b=2".
		check("http://h/s?a=1&tcp=th/svc&b=2", "http://h/s?a=1&b=2", "th", 80, "svc");
		check("http://h/s?a=1&tcp=th:9/svc", "http://h/s?a=1", "th", 9, "svc");
		// Without a tcp parameter the URL is kept whole and isUseTcp is false.
		ServiceInfo plain = new ServiceInfo("http://h/s?a=1");
		assertFalse(plain.isUseTcp());
		assertEquals("http://h/s?a=1", plain.serviceUrl);
	}
}
