/*
 * Names the five local tables. fromString maps a constant's exact name back to it, returns null
 * for any other text, and throws on null input.
 */
package com.misarex.baicelearning.database;

public enum DataType {
	USER,COURSE_PROGRAM_CACHE,COURSE_SCHEDULE_CACHE,NEWS_READ,EXAM_INTERRUPT;
	
	public static DataType fromString(String string) {
		return string.equals(USER.toString())?USER
				:string.equals(COURSE_PROGRAM_CACHE.toString())?COURSE_PROGRAM_CACHE
				:string.equals(COURSE_SCHEDULE_CACHE.toString())?COURSE_SCHEDULE_CACHE
				:string.equals(NEWS_READ.toString())?NEWS_READ
				:string.equals(EXAM_INTERRUPT.toString())?EXAM_INTERRUPT
				:null;
	}
}
