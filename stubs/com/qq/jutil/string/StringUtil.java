package com.qq.jutil.string;

/**
 * Stand-in for the utility library's string helpers.
 */
public class StringUtil {

	/**
	 * Replaces every literal occurrence of from in s with to.
	 */
	public static String replaceAll(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0)
			return s;
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int index;
		while ((index = s.indexOf(from, start)) >= 0) {
			sb.append(s, start, index).append(to);
			start = index + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * Parses s as an int, or returns defaultValue when it is not one.
	 */
	public static int convertInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
