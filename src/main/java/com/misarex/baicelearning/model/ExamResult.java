/*
 * Mutable record of one exam's result, filled through setters; only the name, date, total score
 * and the viewPass and viewScore strings can be read back.
 */
package com.misarex.baicelearning.model;

/**
 * 一次考试的成绩
 */
public class ExamResult {

	/**
	 * Write-only: set but never read in this class.
	 */
	private String id;
	private String examName;// 考试名称
	private String date;// 考试时间
	private int totalScore;// 总分
	private int score;// 得分
	private int passingScore;// 及格分
	/**
	 * pass and usePass are set independently; nothing here derives them from score or
	 * passingScore.
	 */
	private boolean pass;
	private boolean usePass;
	private String viewPass;// "true"、"false"、"hide"
	private String viewScore;// 显示的得分

	public void setId(String id) {
		this.id = id;
	}

	public String getExamName() {
		return examName;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setPassingScore(int passingScore) {
		this.passingScore = passingScore;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}

	public void setUsePass(boolean usePass) {
		this.usePass = usePass;
	}

	public String getViewPass() {
		return viewPass;
	}

	public void setViewPass(String viewPass) {
		this.viewPass = viewPass;
	}

	public String getViewScore() {
		return viewScore;
	}

	public void setViewScore(String viewScore) {
		this.viewScore = viewScore;
	}
}
