/*
 * Course record filled through setters and passed between components as a Parcelable; only image1
 * can be read back directly. The parcel writes grade, id, name, image1, intro and image2 in a
 * fixed order, and the private parcel constructor reads them back in that same order.
 */
package com.misarex.baicelearning.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课程（老课程的信息）
 */
public class Program implements Parcelable {

	private float grade;// 评分
	private String programId;
	private String name;
	private String image1;// 图片1
	private String intro;
	private String image2;// 图片2

	/**
	 * Public no-argument constructor, so a program can be built first and filled through setters.
	 */
	public Program() {
	}

	/**
	 * The field order here must mirror writeToParcel; swapping image1 and intro in one place only
	 * would put the intro text into image1.
	 */
	private Program(Parcel in) {
		grade = in.readFloat();
		programId = in.readString();
		name = in.readString();
		image1 = in.readString();
		intro = in.readString();
		image2 = in.readString();
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1(String image1) {
		this.image1 = image1;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setImage2(String image2) {
		this.image2 = image2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(grade);
		dest.writeString(programId);
		dest.writeString(name);
		dest.writeString(image1);
		dest.writeString(intro);
		dest.writeString(image2);
	}

	public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
		@Override
		public Program createFromParcel(Parcel in) {
			return new Program(in);
		}

		@Override
		public Program[] newArray(int size) {
			return new Program[size];
		}
	};
}
