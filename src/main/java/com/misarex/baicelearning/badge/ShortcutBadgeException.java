/*
 * Checked exception for failures to set the launcher icon badge, with an optional wrapped cause.
 */
package com.misarex.baicelearning.badge;

/**
 * 设置桌面图标角标失败
 */
public class ShortcutBadgeException extends Exception {

	public ShortcutBadgeException(String message) {
		super(message);
	}

	public ShortcutBadgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
