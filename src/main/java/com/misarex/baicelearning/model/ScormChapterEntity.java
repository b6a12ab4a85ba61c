package com.misarex.baicelearning.model;

/**
 * One chapter of a SCORM program, as parsed by Gson from the getScormProgram answer.
 */
public class ScormChapterEntity {
	private String name;
	/** "NOTSTART", "FINISHED" or another learning state. */
	private String status;
	/** "NO" blocks the chapter. */
	private String allow;
	private String androidUrl;
	/** 1 portrait, 2 landscape, 3 unspecified. */
	private int orientation;

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getAllow() {
		return allow;
	}

	public String getAndroidUrl() {
		return androidUrl;
	}

	public int getOrientation() {
		return orientation;
	}
}
