/*
 * Holds 200, the standard HTTP OK status, as a shared constant.
 */
package com.misarex.baicelearning.request;

public class HttpCodeManager {
	public static final int success_code = 200;

}
