package com.qq.jutil.oss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in part of the monitoring library: successes, failures and cost of one counted key.
 */
class MethodCount {
	final AtomicLong success = new AtomicLong();
	final AtomicLong failed = new AtomicLong();
	final AtomicLong cost = new AtomicLong();

	void add(boolean ok, long costTime) {
		(ok ? success : failed).incrementAndGet();
		cost.addAndGet(costTime);
	}

	Map<String, Long> toMap() {
		Map<String, Long> m = new LinkedHashMap<String, Long>();
		m.put("success", success.get());
		m.put("failed", failed.get());
		m.put("cost", cost.get());
		return m;
	}
}
