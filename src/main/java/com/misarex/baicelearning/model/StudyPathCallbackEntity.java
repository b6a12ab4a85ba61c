/*
 * data is kept as a Gson JsonElement tree, so any JSON shape is accepted without a matching class.
 */
package com.misarex.baicelearning.model;

import com.google.gson.JsonElement;

/**
 * 学员的学习路径列表，data原样保留
 */
public class StudyPathCallbackEntity extends BaseEntity {
	private JsonElement data;
}
