/*
 * Extends BaseEntity with the chapter list as data; the getter returns that list object itself, or
 * null if it was never set.
 */
package com.misarex.baicelearning.model;

import java.util.List;

/**
 * getScormProgram接口的应答：data为章节列表
 */
public class ScormChapterCallbackEntity extends BaseEntity {
	private List<ScormChapterEntity> data;

	public List<ScormChapterEntity> getData() {
		return data;
	}
}
