/*
 * Builds a mission from JSON, keeping content and end date as strings that default to empty.
 */
package com.misarex.baicelearning.model;

import org.json.JSONObject;

/**
 * 任务，来自门户的 blog/mission.jsp 的 items：{"id","content","endDate"}
 */
public class Mission {

	private String content;
	private String endDate;// 截止日期，如"2025-06-30"

	public static Mission initWithDict(JSONObject dict) {
		Mission mission = new Mission();
		mission.content = dict.optString("content");
		mission.endDate = dict.optString("endDate");
		return mission;
	}

	public String getContent() {
		return content;
	}

	public String getEndDateDisplay() {
		// An empty end date gives an empty label rather than the bare prefix.
		return "".equals(endDate) ? "" : "截止日期：" + endDate;
	}
}
