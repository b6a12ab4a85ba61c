/*
 * Read-only pair of strings exposed through getters; both fields stay null unless set from outside
 * this class's methods.
 */
package com.misarex.baicelearning.model;

/**
 * 能否学习/考试的判断结果：remark为"OK"时允许，否则detail说明原因
 */
public class RemarkEntity {
	private String remark;
	private String detail;

	public String getRemark() {
		return remark;
	}

	public String getDetail() {
		return detail;
	}
}
