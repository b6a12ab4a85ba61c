/*
 * Extends BaseEntity with a data element kept as unparsed JSON.
 */
package com.misarex.baicelearning.model;

import com.google.gson.JsonElement;

/**
 * 某学习路径下的课程及学习状态，data原样保留
 */
public class PathDetailCallbackEntity extends BaseEntity {
	private JsonElement data;
}
