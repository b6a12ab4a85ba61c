/*
 * Parses an exam paper from JSON into a flat list of ExamItem. Each part's form, title, total
 * score and item count are copied onto every item in it, and items are numbered across the whole
 * paper. The paper is Parcelable, and its parcel order of id, examId, limitMinutes and items must
 * match between writer and reader.
 */
package com.misarex.baicelearning.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 试卷，来自门户的 sgmels.ExamPaper/{id}/retrieve：
 * {"id","examId","limitMinutes","parts":[{"title","form","totalScore","items":[{"id","content","options":[...]}]}]}
 */
public class ExamPaper implements Parcelable {

	private String id;
	private String examId;
	private int limitMinutes;// 0表示不限时
	private List<ExamItem> mListExamItem = new ArrayList<ExamItem>();

	private ExamPaper() {
	}

	private ExamPaper(Parcel in) {
		id = in.readString();
		examId = in.readString();
		limitMinutes = in.readInt();
		// createTypedArrayList rebuilds each item through ExamItem.CREATOR.
		mListExamItem = in.createTypedArrayList(ExamItem.CREATOR);
	}

	public static ExamPaper initWithDict(JSONObject dict) throws JSONException {
		ExamPaper paper = new ExamPaper();
		paper.id = dict.getString("id");
		paper.examId = dict.getString("examId");
		paper.limitMinutes = dict.optInt("limitMinutes", 0);
		JSONArray parts = dict.getJSONArray("parts");
		// Running number across parts: with parts of 3 and 2 items, the second part's items are
		// numbered 4 and 5.
		int number = 0;
		for (int i = 0; i < parts.length(); i++) {
			JSONObject part = parts.getJSONObject(i);
			JSONArray items = part.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject item = items.getJSONObject(j);
				ArrayList<String> options = new ArrayList<String>();
				JSONArray jsonOptions = item.optJSONArray("options");
				// A missing options array leaves the list empty rather than null.
				for (int k = 0; jsonOptions != null && k < jsonOptions.length(); k++) {
					options.add(jsonOptions.getString(k));
				}
				// items.length() becomes the part's question count. Item id and part form are
				// required and throw JSONException when absent, while title and content default to
				// empty and total score defaults to 0.
				paper.mListExamItem.add(new ExamItem(item.getString("id"), part.getString("form"),
						part.optString("title"), items.length(), part.optInt("totalScore"), ++number,
						item.optString("content"), options));
			}
		}
		return paper;
	}

	public String getId() {
		return id;
	}

	public String getExamId() {
		return examId;
	}

	public int getLimitMinutes() {
		return limitMinutes;
	}

	public List<ExamItem> getmListExamItem() {
		return mListExamItem;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(examId);
		dest.writeInt(limitMinutes);
		dest.writeTypedList(mListExamItem);
	}

	public static final Parcelable.Creator<ExamPaper> CREATOR = new Parcelable.Creator<ExamPaper>() {
		@Override
		public ExamPaper createFromParcel(Parcel in) {
			return new ExamPaper(in);
		}

		@Override
		public ExamPaper[] newArray(int size) {
			return new ExamPaper[size];
		}
	};
}
