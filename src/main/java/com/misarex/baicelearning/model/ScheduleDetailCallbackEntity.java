/*
 * Extends BaseEntity with one data field holding the course detail, exposed only through a getter.
 */
package com.misarex.baicelearning.model;

/**
 * getProgram接口的应答：data为课程详情
 */
public class ScheduleDetailCallbackEntity extends BaseEntity {
	private ScheduleDetailEntity data;

	public ScheduleDetailEntity getData() {
		return data;
	}
}
