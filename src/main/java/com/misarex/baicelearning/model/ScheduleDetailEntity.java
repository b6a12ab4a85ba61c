/*
 * Course detail holder with a SCORM flag and a nested Properties object. Properties carries the
 * grade, name, image and list of supported terminals, and all values are read-only through
 * getters.
 */
package com.misarex.baicelearning.model;

import java.util.List;

/**
 * 课程详情：是否SCORM课程及课程属性
 */
public class ScheduleDetailEntity {
	private boolean scorm;
	private Properties properties;

	public boolean isScorm() {
		return scorm;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Static nested, so it can be created without an enclosing ScheduleDetailEntity instance.
	 */
	public static class Properties {
		private float grade;// 评分
		private String name;
		private String image1;
		/** 支持的终端，如"Android"、"Offline"、"Mobile" */
		private List<String> supports;

		public float getGrade() {
			return grade;
		}

		public String getName() {
			return name;
		}

		public String getImage1() {
			return image1;
		}

		public List<String> getSupports() {
			return supports;
		}
	}
}
