/*
 * Immutable triple of id, mode and classify, set once in the constructor and read through getters.
 */
package com.misarex.baicelearning.model;

/**
 * 分类，用于按分类查询
 */
public class Category {

	private String id;
	private String mode;
	private String classify;

	public Category(String id, String mode, String classify) {
		this.id = id;
		this.mode = mode;
		this.classify = classify;
	}

	public String getId() {
		return id;
	}

	public String getMode() {
		return mode;
	}

	public String getClassify() {
		return classify;
	}
}
