package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.ExamPaper;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ExamTest extends PortalTestBase {
	/**
	 * Prefix of the paper's submit requests. Tests append Answer for one question uploaded when
	 * its page is left, or Paper for the whole paper, followed by the JSON body.
	 */
	private static final String PAPER = "POST /service/rest/sgmels.ExamPaper/P1001/submitExam";
	/**
	 * The start dialog's message for a fresh exam of 30 minutes.
	 */
	private static final String START = "本次考试需要30分钟，中途不能退出，请做好准备。";
	private ReactInstanceManager host;
	/**
	 * The exam screen of the current test, set by open or built directly in the survey test; every
	 * page helper reads it.
	 */
	private Activity exam;

	@Before
	public void logIn() {
		host = startApp();
		host.call("LoginManager", "login", "zhangsan", "123456");
		// Wait for the user row: the login step before it clears caches and exam rows.
		waitFor("login", () -> rows("user") > 0);
	}

	/**
	 * Polls until the latest alert dialog shows exactly this message, so a dialog left over from
	 * an earlier step is not taken by mistake.
	 */
	private AlertDialog dialog(String message) {
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void confirm(String message) {
		dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that whatever the positive button posted has happened before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls gotoExam as the JavaScript does, confirms its dialog and returns the screen it opens. */
	private Activity open(String message) {
		// Exam E100 with 30 minutes, which is the figure that appears in START.
		host.call("ExamManager", "gotoExam", "E100", 30);
		confirm(message);
		waitFor("exam screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Also stores the screen in exam for the page helpers.
		return exam = startedActivity(OnlineExamDetailActivity.class);
	}

	private ViewPager pager() {
		return exam.findViewById(R.id.viewpage_exam);
	}

	/** The page of the question shown now. */
	private View page() {
		// Labels count from 1, so item 0 is 第1题. The ViewPager also keeps neighbouring pages as
		// children, so the shown page is found by its label rather than by child index.
		String number = "第" + (pager().getCurrentItem() + 1) + "题";
		for (int i = 0; i < pager().getChildCount(); i++) {
			if (number.equals(text(pager().getChildAt(i), R.id.textview_item_exam_number))) {
				return pager().getChildAt(i);
			}
		}
		// Fails when no child carries the current label, for example when the pager hasn't laid
		// out that page.
		throw new AssertionError(number);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		page().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the given options in order, then returns one mark per option: x for selected and - for
	 * not. For example, tapping 1 on a three-option question gives -x-.
	 */
	private String tap(int... options) {
		ListView list = page().findViewById(R.id.listview_options);
		for (int option : options) {
			// The position is all this tap carries; there is no row view and the id is 0.
			list.performItemClick(null, option, 0);
		}
		String marks = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row views are fetched fresh from the adapter, so the marks reflect the adapter's
			// current state rather than old views.
			marks += list.getAdapter().getView(i, null, list).findViewById(R.id.textview_item_option).isSelected() ? "x" : "-";
		}
		return marks;
	}

	private boolean shown(int id) {
		return page().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the app's database helper for a single count and closes it again, even when the query
	 * throws.
	 */
	private static long rows(String table) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
		} finally {
			db.close();
		}
	}

	@Test
	public void gotoExamOpensThePaperAfterTheStartDialog() {
		open(START);
		// Opening a paper records one exam_interrupt row; the submit test expects that row to be
		// gone afterwards.
		assertEquals(1, rows("exam_interrupt"));
		assertEquals("雨天行车应当如何调整车速？", text(page(), R.id.textview_item_exam_content));
		// A first opening of the exam shows the guide image.
		assertEquals(View.VISIBLE, exam.findViewById(R.id.imageview_guide).getVisibility());
	}

	@Test
	public void gotoExamRefusesEmptyIdsAndClosedExams() {
		host.call("ExamManager", "gotoExam", "", 30);
		assertEquals("试卷为空", ShadowToast.getTextOfLatestToast());
		// An empty paper id gives only a toast, and no dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.call("ExamManager", "gotoExam", "E300", 60);
		dialog("考试已经结束");
		// E300 is looked up once and reported as ended.
		assertEquals(1, portal.log().stream().filter(r -> r.contains("getTestingExamPaper")).count());
		host.call("ExamManager", "gotoExam", "E100", 0);
		// With 0 minutes the start message leaves out the duration. Declining it must send no
		// retrieve request.
		dialog("本次考试中途不能退出，请做好准备。").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("retrieve")));
	}

	@Test
	public void aLeftExamResumesWithoutTheGuide() {
		// The guide is dismissed and the screen finished without submitting, so the row stays. The
		// next gotoExam then offers to continue, and the guide stays hidden.
		open(START).findViewById(R.id.imageview_guide).performClick();
		exam.finish();
		open("本次考试中途因故退出，点击按钮继续考试。");
		assertEquals(View.GONE, exam.findViewById(R.id.imageview_guide).getVisibility());
	}

	@Test
	public void eachFormAnswersAsItsCodeAndLeavingAPageUploadsIt() {
		open(START);
		// On a single-choice question, tapping an option selects only that option and tapping it
		// again clears it. The upload is the index plus one, so option 1 is sent as 2.
		assertEquals("-x-", tap(1));
		assertEquals("--x", tap(2));
		assertEquals("---", tap(2));
		assertEquals("-x-", tap(1));
		click(R.id.tvNext);
		waitForRequest(PAPER + "Answer {\"Q1\":2}");
		// Tapping 0 twice leaves Q2 unanswered, so leaving the page uploads nothing for it.
		assertEquals("---", tap(0, 0));
		click(R.id.tvNext);
		// On a multiple-choice question each tap toggles its option: taps 0, 1, 2, 2 leave 0 and 1
		// chosen. The upload lists codes in the order they were last selected, so clearing and
		// reselecting 0 gives [2,1].
		assertEquals("xx-", tap(0, 1, 2, 2));
		assertEquals("-x-", tap(0));
		assertEquals("xx-", tap(0));
		click(R.id.tvNext);
		waitForRequest(PAPER + "Answer {\"Q3\":[2,1]}");
		ListView options = page().findViewById(R.id.listview_options);
		assertEquals("A. 对", text(options.getAdapter().getView(0, null, options), R.id.textview_item_option));
		// Judgement options show A. 对 first. Choosing index 1 uploads false.
		assertEquals("x-", tap(0));
		assertEquals("--", tap(0));
		assertEquals("-x", tap(1));
		click(R.id.tvNext);
		waitForRequest(PAPER + "Answer {\"Q4\":false}");
		// Q5 is passed without an answer; Q6 takes a text answer, which is uploaded when tvNext
		// leaves the page.
		click(R.id.tvNext);
		((TextView) page().findViewById(R.id.edittext_item_answer)).setText("安全带");
		click(R.id.tvNext);
		waitForRequest(PAPER + "Answer {\"Q6\":\"安全带\"}");
		((TextView) page().findViewById(R.id.edittext_item_answer)).setText("慢行");
		// Leaving Q7 backwards through tvLast also uploads its text.
		click(R.id.tvLast);
		waitForRequest(PAPER + "Answer {\"Q7\":\"慢行\"}");
		// Questions left unanswered are never sent.
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("Q2") || r.contains("Q5")));
	}

	@Test
	public void previousNextAndUnansweredButtons() {
		open(START);
		// No question lies before the first page, so neither backward button shows.
		assertFalse(shown(R.id.tvLast) || shown(R.id.tvLastUnanswer));
		click(R.id.tvNext);
		assertTrue(shown(R.id.tvLastUnanswer));
		// Q2 is unanswered here, and tvNextUnAnswer moves on to index 2.
		click(R.id.tvNextUnAnswer);
		assertEquals(2, pager().getCurrentItem());
		tap(0);
		// Index 2 is now answered, so the nearest unanswered page going back is index 1.
		click(R.id.tvLastUnanswer);
		assertEquals(1, pager().getCurrentItem());
		// Going forward from index 1, the answered index 2 is skipped and the pager lands on 3.
		click(R.id.tvNextUnAnswer);
		assertEquals(3, pager().getCurrentItem());
		click(R.id.tvLast);
		assertEquals(2, pager().getCurrentItem());
		// Index 6 is the last of the seven questions, so no forward button shows.
		pager().setCurrentItem(6);
		assertFalse(shown(R.id.tvNext) || shown(R.id.tvNextUnAnswer));
	}

	@Test
	public void submitConfirmsDeletesTheRowAndPostsThePaper() {
		open(START);
		tap(1);
		exam.findViewById(R.id.textview_submit_paper).performClick();
		confirm("试卷提交之后将不能修改答案，是否要确认提交？");
		waitForRequest(PAPER + "Paper {\"Q1\":2}");
		// The submit must close the screen; isFinishing is polled until that happens.
		waitFor("closed", exam::isFinishing);
		assertEquals("试卷已成功提交，考试成绩将在日后公布。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("exam_interrupt"));
	}

	@Test
	public void countdownTurnsRedUnderFiveMinutesAndEndsInItsDialog() {
		TextView left = open(START).findViewById(R.id.textview_time_left);
		// After 24 minutes the clock reads 05:59 in its normal colour. One more minute brings it
		// to 04:59, under five minutes, where it turns red.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
		assertEquals("05:59", left.getText().toString());
		assertTrue(left.getCurrentTextColor() != exam.getResources().getColor(R.color.red));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("04:59", left.getText().toString());
		assertEquals(exam.getResources().getColor(R.color.red), left.getCurrentTextColor());
		tap(1);
		pager().setCurrentItem(1); // the question shown at time-up has no answer
		// The remaining time runs out, and the time-up dialog submits only Q1's answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		AlertDialog timeUp = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("考试时间到", shadowOf(timeUp).getTitle().toString());
		// Back must not close the time-up dialog.
		timeUp.onBackPressed();
		assertTrue(timeUp.isShowing());
		confirm("试卷已成功提交，考试成绩将在日后公布。");
		waitForRequest(PAPER + "Paper {\"Q1\":2}");
	}

	@Test
	public void surveyModePostsToTheQuestionnaireAndReturnsOk() throws Exception {
		// A two-part survey paper is built straight from JSON and opened without gotoExam. Survey
		// mode shows 调查问卷 where the clock would be.
		ExamPaper paper = ExamPaper.initWithDict(new JSONObject("{id:'P2001',examId:'E200',parts:["
				+ "{title:'一、单选题',form:'SingleChoice',totalScore:50,items:[{id:'R1',options:['迎接问候','报价']}]},"
				+ "{title:'二、判断题',form:'Determine',totalScore:50,items:[{id:'R2'}]}]}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineExamDetailActivity.class)
				.putExtra(OnlineExamDetailActivity.INTENT_KEY_EXAM_PAPER, paper)
				.putExtra(OnlineExamDetailActivity.INTENT_KEY_IS_SURVEY, true);
		exam = Robolectric.buildActivity(OnlineExamDetailActivity.class, intent).setup().get();
		assertEquals("调查问卷", text(exam.getWindow().getDecorView(), R.id.textview_time_left));
		assertEquals("一、单选题(共1题)", text(page(), R.id.textview_item_title));
		tap(0);
		click(R.id.tvNext);
		tap(0);
		exam.findViewById(R.id.textview_submit_paper).performClick();
		// Both first options are sent as 1, to the questionnaire rather than to submitExamAnswer.
		waitForRequest("POST /service/rest/sgmels.Questionnaire/P2001/submitQnUpdatedTask {\"R1\":1,\"R2\":1}");
		waitFor("closed", exam::isFinishing);
		// The screen finishes with RESULT_OK for whatever started it.
		assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("submitExamAnswer")));
	}

	/** Takes an exam through the app's client. */
	private void takeExam(String examId, String paperId, String answers) throws Exception {
		// A one-cell array lets the anonymous handler count answers. Each success adds one, while
		// a failure adds nothing, so the waits below don't pass on it.
		int[] answered = {0};
		AsyncHttpResponseHandler count = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				answered[0]++;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		};
		// The paper lookup must be answered before the submit; the second wait is for the submit's
		// answer.
		ServerRestClient.getExamPaperId(examId, count);
		waitFor("paper", () -> answered[0] == 1);
		ServerRestClient.submitExamPaper(paperId, new JSONObject(answers), count);
		waitFor("graded", () -> answered[0] == 2);
	}

	private static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	private static String row(ListView list, int position, int... ids) {
		View row = list.getAdapter().getView(position, null, list);
		String text = "";
		for (int id : ids) {
			text += ((TextView) row.findViewById(id)).getText() + "|";
		}
		return text;
	}

	private long missionRequests() {
		return portal.log().stream().filter(r -> r.startsWith("GET /app/api/blog/mission.jsp")).count();
	}

	private static boolean emptyImage(Activity screen) {
		ImageView image = screen.findViewById(R.id.status_image_view);
		// The empty image counts only when it is visible and its drawable was created from
		// R.drawable.empty_list.
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.empty_list;
	}

	@Test
	public void examResultsShowEachGradedExamWithItsBadge() throws Exception {
		Activity empty = Robolectric.buildActivity(ExamResultActivity.class).setup().get();
		waitFor("empty image", () -> emptyImage(empty));
		// Two E100 attempts, the first scoring 90 and passing and the second scoring 0, then one
		// E200 whose score is unpublished. The list shows the newest first, so the E200 attempt is
		// row 0.
		takeExam("E100", "P1001", "{Q1:2,Q2:2,Q3:[2,1],Q4:true,Q5:false,Q6:'安全带'}");
		takeExam("E100", "P1001", "{Q1:1}");
		takeExam("E200", "P2001", "{R1:1}");
		Activity screen = Robolectric.buildActivity(ExamResultActivity.class).setup().get();
		ListView rows = list(screen, R.id.pull_refresh_list);
		waitFor("results", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		int[] ids = {R.id.textview_item_title, R.id.tvMyScore, R.id.tvTotleScore, R.id.textview_item_score};
		assertEquals("接待礼仪测验|得分：未公布|总分：100|未公布|", row(rows, 0, ids));
		assertEquals("安全驾驶考试|得分：0|总分：100|未通过|", row(rows, 1, ids));
		assertEquals("安全驾驶考试|得分：90|总分：100|通过|", row(rows, 2, ids));
		assertTrue(row(rows, 2, R.id.tvExamTime).startsWith("考试时间：20"));
		assertFalse(emptyImage(screen));
	}

	@Test
	public void missionsLoadThenShowTheCacheAndRefresh() {
		Activity first = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		File cache = new File(Utils.getDiskCacheDir(first), "caches/missions");
		// The first screen loads from the portal and writes the missions cache file.
		waitFor("cache written", cache::exists);
		assertEquals("完成《安全驾驶基础》全部章节|截止日期：2099-06-30|", row(list(first, R.id.pull_refresh_list_mission), 0,
				R.id.content_text_view_mission_list, R.id.date_text_view_mission_list));
		Activity again = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		PullToRefreshListView pull = again.findViewById(R.id.pull_refresh_list_mission);
		// A second screen shows the two cached rows before any new request. After 100 ms of looper
		// time it refreshes from the portal, and it refreshes again when pulled, keeping two rows
		// each time.
		waitFor("cached rows", () -> pull.getRefreshableView().getCount() == 2);
		assertEquals(1, missionRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor("refresh", () -> missionRequests() == 2 && !pull.isRefreshing());
		pull.setRefreshing();
		waitFor("pull", () -> missionRequests() == 3 && !pull.isRefreshing());
		assertEquals(2, pull.getRefreshableView().getCount());
	}

	@Test
	public void missionsWithoutRowsShowTheEmptyImage() {
		// After this refused wangwu login, the mission screen must end up showing the empty image.
		host.call("LoginManager", "login", "wangwu", "admin888");
		waitForToast("该账号不支持。本应用只允许学员账号登陆。");
		Activity screen = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		waitFor("empty image", () -> emptyImage(screen));
	}
}
