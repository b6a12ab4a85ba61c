/*
 * Immutable notification entry: content, icon address and read flag are fixed at construction and
 * exposed only through getters.
 */
package com.misarex.baicelearning.model;

/**
 * 用户通知消息
 */
public class UserNotificationMessage {

	private String content;
	private String iconUrl;
	private boolean hasRead;// 已读

	public UserNotificationMessage(String content, String iconUrl, boolean hasRead) {
		this.content = content;
		this.iconUrl = iconUrl;
		this.hasRead = hasRead;
	}

	public String getContent() {
		return content;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isHasRead() {
		return hasRead;
	}
}
