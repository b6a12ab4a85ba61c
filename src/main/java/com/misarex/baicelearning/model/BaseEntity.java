/*
 * Holds the success flag and message that the callback entities inherit.
 */
package com.misarex.baicelearning.model;

/**
 * 门户接口的应答外壳，由Gson解析：{"success":true,"message":"..."}
 */
public class BaseEntity {
	private boolean success;
	private String message;
}
