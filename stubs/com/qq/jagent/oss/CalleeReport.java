package com.qq.jagent.oss;

import com.qq.jutil.oss.CalleeIpMethodCounter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the monitoring agent that THessianServlet finds by reflection: it keeps each
 * registered counter under its servlet name.
 */
public class CalleeReport {
	private static final ConcurrentHashMap<String, CalleeIpMethodCounter> callees = new ConcurrentHashMap<String, CalleeIpMethodCounter>();

	public static void registerCallee(String name, CalleeIpMethodCounter counter) {
		callees.put(name, counter);
	}

	public static void deRegisterCallee(String name) {
		callees.remove(name);
	}

	public static CalleeIpMethodCounter getCallee(String name) {
		return callees.get(name);
	}
}
