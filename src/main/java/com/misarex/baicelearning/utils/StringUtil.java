/*
 * Two null-tolerant string helpers, one for display and one for emptiness checks.
 */
package com.misarex.baicelearning.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 用于显示：null 变为空串，其它原样返回
	 */
	public static String formatString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * null、空串或只含空白时为 true
	 */
	public static boolean isBlank(String str) {
		// trim removes all characters up to and including space, so "  \t" counts as blank.
		return str == null || str.trim().length() == 0;
	}
}
