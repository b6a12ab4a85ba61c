/*
 * Mutable pair of a slide image file name and its video position, with plain accessors.
 */
package com.misarex.baicelearning.model;

/**
 * 一页幻灯片：图片文件名及其在视频中出现的位置（秒）
 */
public class PPT {

	private String fileName;
	private int videoPosition;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getVideoPosition() {
		return videoPosition;
	}

	public void setVideoPosition(int videoPosition) {
		this.videoPosition = videoPosition;
	}
}
