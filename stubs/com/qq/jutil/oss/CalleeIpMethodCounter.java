package com.qq.jutil.oss;

import com.qq.jutil.util.Pair;

import java.util.Map;

/**
 * Stand-in for the monitoring library's counter of a callee: for each (client address, method)
 * pair its "success", "failed" and "cost" counts. This is what the monitoring agent receives.
 */
public interface CalleeIpMethodCounter {
	public Map<Pair<String, String>, Map<String, Long>> getOssCalleeAllCounter();
}
