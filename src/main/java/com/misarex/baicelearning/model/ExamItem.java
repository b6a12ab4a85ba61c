/*
 * One exam question that also carries its part's title, question count and total score, plus its
 * running number in the paper. ExamPaper builds it with the options only, and answers are attached
 * later through the setter. Parcelable support writes the fields and reads them back in the same
 * order.
 */
package com.misarex.baicelearning.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 试题：form为"SingleChoice"、"MultipleChoice"、"Determine"、"FillIn"或"Subjective"。
 * 选择题的答案是从1开始的选项序号，判断题是"true"/"false"，其余是作答文字。
 */
public class ExamItem implements Parcelable {

	private String id;
	private String form;
	private String partTitle;// 大题标题
	private int count;// 大题的题数
	private int totalScore;// 大题的总分
	private int number;// 在试卷中的题号，从1开始
	private String content;
	private ArrayList<String> mListOptions;
	private ArrayList<String> mListAnswer;

	/**
	 * Package-private, so only code in the model package, such as ExamPaper.initWithDict, builds
	 * items; mListAnswer stays null until it is set.
	 */
	ExamItem(String id, String form, String partTitle, int count, int totalScore, int number,
			String content, ArrayList<String> mListOptions) {
		this.id = id;
		this.form = form;
		this.partTitle = partTitle;
		this.count = count;
		this.totalScore = totalScore;
		this.number = number;
		this.content = content;
		this.mListOptions = mListOptions;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	private ExamItem(Parcel in) {
		id = in.readString();
		form = in.readString();
		partTitle = in.readString();
		count = in.readInt();
		totalScore = in.readInt();
		number = in.readInt();
		content = in.readString();
		// A list written as null comes back as null, so an unset answer list stays null after a
		// parcel round trip.
		mListOptions = in.createStringArrayList();
		mListAnswer = in.createStringArrayList();
	}

	public String getId() {
		return id;
	}

	public String getForm() {
		return form;
	}

	public String getPartTitle() {
		return partTitle;
	}

	public int getCount() {
		return count;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public int getNumber() {
		return number;
	}

	public String getContent() {
		return content;
	}

	public ArrayList<String> getmListOptions() {
		return mListOptions;
	}

	public void setmListOptions(ArrayList<String> mListOptions) {
		this.mListOptions = mListOptions;
	}

	public ArrayList<String> getmListAnswer() {
		return mListAnswer;
	}

	public void setmListAnswer(ArrayList<String> mListAnswer) {
		this.mListAnswer = mListAnswer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(form);
		dest.writeString(partTitle);
		dest.writeInt(count);
		dest.writeInt(totalScore);
		dest.writeInt(number);
		dest.writeString(content);
		dest.writeStringList(mListOptions);
		dest.writeStringList(mListAnswer);
	}

	public static final Parcelable.Creator<ExamItem> CREATOR = new Parcelable.Creator<ExamItem>() {
		@Override
		public ExamItem createFromParcel(Parcel in) {
			return new ExamItem(in);
		}

		@Override
		public ExamItem[] newArray(int size) {
			return new ExamItem[size];
		}
	};
}
