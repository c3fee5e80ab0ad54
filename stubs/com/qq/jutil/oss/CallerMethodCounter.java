package com.qq.jutil.oss;

import java.util.Map;

/**
 * Stand-in for the monitoring library's per-method counter of a caller: for each method name its
 * "success", "failed" and "cost" counts.
 */
public interface CallerMethodCounter {
	public Map<String, Map<String, Long>> getOssAllMethodCounter();

	public Map<String, Long> getOssOneMethodCounter(String methodName);
}
