package com.qq.jutil.oss;

import com.qq.jutil.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the monitoring library's counter of a callee, per (client address, method) pair.
 */
public class DefaultCalleeIpMethodCounter implements CalleeIpMethodCounter {
	private final ConcurrentHashMap<Pair<String, String>, MethodCount> counts = new ConcurrentHashMap<Pair<String, String>, MethodCount>();

	private MethodCount count(Pair<String, String> key) {
		counts.putIfAbsent(key, new MethodCount());
		return counts.get(key);
	}

	public void addOssCalleeSuccess(Pair<String, String> key, long cost) {
		count(key).add(true, cost);
	}

	public void addOssCalleeFailed(Pair<String, String> key, long cost) {
		count(key).add(false, cost);
	}

	public Map<Pair<String, String>, Map<String, Long>> getOssCalleeAllCounter() {
		Map<Pair<String, String>, Map<String, Long>> all = new LinkedHashMap<Pair<String, String>, Map<String, Long>>();
		for (Map.Entry<Pair<String, String>, MethodCount> e : counts.entrySet())
			all.put(e.getKey(), e.getValue().toMap());
		return all;
	}
}
