/*
 * Four program list modes: favourite, recent, type and search.
 */
package com.misarex.baicelearning;

public enum ProgramListMode {
	
	favourite,
	recent,
	type,
	search;
}
