/*
 * Immutable holder for one message id, set at construction.
 */
package com.misarex.baicelearning.model;

/**
 * 社区帖子
 */
public class CommunityMessage {

	private String commnityMessageID;

	public CommunityMessage(String commnityMessageID) {
		this.commnityMessageID = commnityMessageID;
	}

	public String getCommunityMessageID() {
		return commnityMessageID;
	}
}
