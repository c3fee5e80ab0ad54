package com.qq.thessian.util;

/**
 * HTML helpers.
 */
public class Html {
	/**
	 * Escapes the characters that HTML gives a meaning: for example "a<b" becomes "a&lt;b".
	 */
	public static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
