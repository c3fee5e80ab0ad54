package com.qq.jutil.oss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the monitoring library's per-method counter of a caller.
 */
public class DefaultCallerMethodCounter implements CallerMethodCounter {
	private final ConcurrentHashMap<String, MethodCount> counts = new ConcurrentHashMap<String, MethodCount>();

	private MethodCount count(String methodName) {
		counts.putIfAbsent(methodName, new MethodCount());
		return counts.get(methodName);
	}

	public void addOssSuccess(String methodName, long cost) {
		count(methodName).add(true, cost);
	}

	public void addOssFailed(String methodName, long cost) {
		count(methodName).add(false, cost);
	}

	public Map<String, Map<String, Long>> getOssAllMethodCounter() {
		Map<String, Map<String, Long>> all = new LinkedHashMap<String, Map<String, Long>>();
		for (Map.Entry<String, MethodCount> e : counts.entrySet())
			all.put(e.getKey(), e.getValue().toMap());
		return all;
	}

	public Map<String, Long> getOssOneMethodCounter(String methodName) {
		MethodCount c = counts.get(methodName);
		return c == null ? null : c.toMap();
	}
}
