/*
 * Extends BaseEntity with a data element kept as unparsed JSON.
 */
package com.misarex.baicelearning.model;

import com.google.gson.JsonElement;

/**
 * 学员学习路径的汇总，data原样保留
 */
public class PathSummaryCallbackEntity extends BaseEntity {
	private JsonElement data;
}
