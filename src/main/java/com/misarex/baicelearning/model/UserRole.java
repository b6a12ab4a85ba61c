/*
 * Two-value role enum with a lookup from the portal role id.
 */
package com.misarex.baicelearning.model;

/**
 * 用户角色，ordinal存入user表的user_role列，顺序不可更改
 */
public enum UserRole {
	USER_ROLE_OTHER, USER_ROLE_STUDENT;

	/** 门户返回的学员角色id */
	public static final String ROLE_ID_STUDENT = "Student";

	public static UserRole getUserRole(String roleId) {
		// Called on the constant, so a null roleId gives false instead of an exception; case is
		// ignored, so "student" also matches.
		if (ROLE_ID_STUDENT.equalsIgnoreCase(roleId)) {
			return USER_ROLE_STUDENT;
		}
		return USER_ROLE_OTHER;
	}
}
