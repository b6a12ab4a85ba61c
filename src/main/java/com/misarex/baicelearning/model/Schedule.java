/*
 * Parcelable chapter record holding ids, name, playback flags, the support mode, the offline and
 * online addresses, and a download state. Instances are built through setters. The writeToParcel
 * method and the private Parcel constructor copy all nine fields in one fixed order, so a Schedule
 * can be passed between Android components. getOnlineBaseUrl derives the directory of the online
 * address for loading files that sit beside it.
 */
package com.misarex.baicelearning.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课程安排（老课程的一个章节）
 */
public class Schedule implements Parcelable {

	private String scheduleID;
	private String programID;
	private String name;
	private boolean landscape;// 横屏播放
	private boolean game;
	private int support;// ScheduleType的ordinal
	private String fileUrl;// 离线文件地址
	private String onlineUrl;// 在线播放地址
	private int state;// 3为已下载到本地

	public Schedule() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value into the wrong field.
	 */
	private Schedule(Parcel in) {
		scheduleID = in.readString();
		programID = in.readString();
		name = in.readString();
		// Booleans travel as ints with 1 meaning true; any other value reads back as false.
		landscape = in.readInt() == 1;
		game = in.readInt() == 1;
		support = in.readInt();
		fileUrl = in.readString();
		onlineUrl = in.readString();
		state = in.readInt();
	}

	public String getScheduleID() {
		return scheduleID;
	}

	public void setScheduleID(String scheduleID) {
		this.scheduleID = scheduleID;
	}

	public void setProgramID(String programID) {
		this.programID = programID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public void setGame(boolean game) {
		this.game = game;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getOnlineUrl() {
		return onlineUrl;
	}

	public void setOnlineUrl(String onlineUrl) {
		this.onlineUrl = onlineUrl;
	}

	/**
	 * 在线地址所在的目录（不带结尾的/），description.json和幻灯片图片都在此目录下，
	 * 如"http://host/course/c7/content.mp4"得到"http://host/course/c7"
	 */
	public String getOnlineBaseUrl() {
		if (onlineUrl == null) {
			return null;
		}
		String url = onlineUrl;
		int end = url.indexOf('?');
		if (end >= 0) {
			url = url.substring(0, end);
		}
		// With no '/' at all, lastIndexOf gives -1, which is clamped to 0, so the result is an
		// empty string rather than an exception, e.g. "a.mp4" gives "".
		return url.substring(0, Math.max(url.lastIndexOf('/'), 0));
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must stay in step with the Parcel constructor above.
		dest.writeString(scheduleID);
		dest.writeString(programID);
		dest.writeString(name);
		dest.writeInt(landscape ? 1 : 0);
		dest.writeInt(game ? 1 : 0);
		dest.writeInt(support);
		dest.writeString(fileUrl);
		dest.writeString(onlineUrl);
		dest.writeInt(state);
	}

	/**
	 * Required by the Parcelable contract; Android finds it by this exact name to rebuild
	 * instances and arrays.
	 */
	public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
		@Override
		public Schedule createFromParcel(Parcel in) {
			return new Schedule(in);
		}

		@Override
		public Schedule[] newArray(int size) {
			return new Schedule[size];
		}
	};
}
