package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.ExamPaper;
import com.misarex.baicelearning.net.ServerRestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ExamTest extends PortalTestBase {
	private static final String PAPER = "/service/rest/sgmels.ExamPaper/P1001/";
	private static final String START = "本次考试需要30分钟，中途不能退出，请做好准备。";
	private ReactInstanceManager host;
	private Activity exam;

	static ReactInstanceManager login(PortalTestBase test) {
		ReactInstanceManager host = test.startApp();
		host.call("LoginManager", "login", "zhangsan", "123456");
		test.waitFor("session", () -> ServerRestClient.myCookieStore != null && ServerRestClient.myCookieStore.getCookies().size() > 0);
		return host;
	}

	private AlertDialog dialog(String message) {
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void confirm(String message) {
		dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls gotoExam as the JavaScript does, confirms its dialog and returns the exam screen it opens. */
	private Activity open(String message) {
		host.call("ExamManager", "gotoExam", "E100", 30);
		confirm(message);
		waitFor("exam screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return exam = startedActivity(OnlineExamDetailActivity.class);
	}

	private ViewPager pager() {
		return exam.findViewById(R.id.viewpage_exam);
	}

	/** The page of the question shown now. */
	private View page() {
		String number = "第" + (pager().getCurrentItem() + 1) + "题";
		for (int i = 0; i < pager().getChildCount(); i++) {
			if (number.equals(text(pager().getChildAt(i), R.id.textview_item_exam_number))) {
				return pager().getChildAt(i);
			}
		}
		throw new AssertionError(number);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		page().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String tap(int... options) {
		ListView list = page().findViewById(R.id.listview_options);
		for (int option : options) {
			list.performItemClick(null, option, 0);
		}
		String marks = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			marks += list.getAdapter().getView(i, null, list).findViewById(R.id.textview_item_option).isSelected() ? "x" : "-";
		}
		return marks;
	}

	private void type(String answer) {
		((TextView) page().findViewById(R.id.edittext_item_answer)).setText(answer);
	}

	private boolean shown(int id) {
		return page().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int interruptRows() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).queryAll(DataType.EXAM_INTERRUPT).getCount();
	}

	@Test
	public void gotoExamOpensThePaperAfterTheStartDialog() {
		host = login(this);
		open(START);
		assertEquals(1, interruptRows());
		assertEquals(7, pager().getAdapter().getCount());
		assertEquals("一、单选题(共2题, 每题20分，共40)", text(page(), R.id.textview_item_title));
		assertEquals("雨天行车应当如何调整车速？", text(page(), R.id.textview_item_exam_content));
		assertEquals(View.VISIBLE, exam.findViewById(R.id.imageview_guide).getVisibility());
	}

	@Test
	public void gotoExamRefusesEmptyIdsAndClosedExams() {
		host = login(this);
		host.call("ExamManager", "gotoExam", "", 30);
		assertEquals("试卷为空", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.call("ExamManager", "gotoExam", "E300", 60);
		dialog("考试已经结束");
		assertEquals(1, portal.log().stream().filter(r -> r.contains("getTestingExamPaper")).count());
		host.call("ExamManager", "gotoExam", "E100", 0);
		dialog("本次考试中途不能退出，请做好准备。").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("retrieve")));
	}

	@Test
	public void aLeftExamResumesWithoutTheGuide() {
		host = login(this);
		open(START).findViewById(R.id.imageview_guide).performClick();
		exam.finish();
		open("本次考试中途因故退出，点击按钮继续考试。");
		assertEquals(View.GONE, exam.findViewById(R.id.imageview_guide).getVisibility());
		assertEquals("第1题", text(page(), R.id.textview_item_exam_number));
	}

	@Test
	public void eachFormAnswersAsItsCodeAndLeavingAPageUploadsIt() {
		host = login(this);
		open(START);
		assertEquals("-x-", tap(1));
		assertEquals("--x", tap(2));
		assertEquals("---", tap(2));
		assertEquals("-x-", tap(1));
		click(R.id.tvNext);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q1\":2}");
		assertEquals("---", tap(0, 0));
		click(R.id.tvNext);
		assertEquals("xx-", tap(0, 1, 2, 2));
		assertEquals("-x-", tap(0));
		assertEquals("xx-", tap(0));
		click(R.id.tvNext);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q3\":[2,1]}");
		assertEquals("A. 对", text(((ListView) page().findViewById(R.id.listview_options)).getAdapter().getView(0, null, null), R.id.textview_item_option));
		assertEquals("x-", tap(0));
		assertEquals("--", tap(0));
		assertEquals("-x", tap(1));
		click(R.id.tvNext);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q4\":false}");
		assertEquals("x-", tap(1, 0));
		click(R.id.tvNext);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q5\":true}");
		type("安全带");
		click(R.id.tvNext);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q6\":\"安全带\"}");
		type("慢行");
		click(R.id.tvLast);
		waitForRequest("POST " + PAPER + "submitExamAnswer {\"Q7\":\"慢行\"}");
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("Q2")));
	}

	@Test
	public void previousNextAndUnansweredButtons() {
		host = login(this);
		open(START);
		assertFalse(shown(R.id.tvLast) || shown(R.id.tvLastUnanswer));
		click(R.id.tvNext);
		assertTrue(shown(R.id.tvLastUnanswer));
		click(R.id.tvNextUnAnswer);
		assertEquals(2, pager().getCurrentItem());
		tap(0);
		click(R.id.tvLastUnanswer);
		assertEquals(1, pager().getCurrentItem());
		click(R.id.tvNextUnAnswer);
		assertEquals(3, pager().getCurrentItem());
		click(R.id.tvLast);
		assertEquals(2, pager().getCurrentItem());
		pager().setCurrentItem(6);
		assertFalse(shown(R.id.tvNext) || shown(R.id.tvNextUnAnswer));
	}

	@Test
	public void submitConfirmsDeletesTheRowAndPostsThePaper() {
		host = login(this);
		open(START);
		tap(1);
		exam.findViewById(R.id.textview_submit_paper).performClick();
		confirm("试卷提交之后将不能修改答案，是否要确认提交？");
		waitForRequest("POST " + PAPER + "submitExamPaper {\"Q1\":2}");
		waitFor("closed", exam::isFinishing);
		assertEquals("试卷已成功提交，考试成绩将在日后公布。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, interruptRows());
	}

	@Test
	public void countdownTurnsRedUnderFiveMinutesAndEndsInItsDialog() {
		host = login(this);
		TextView left = open(START).findViewById(R.id.textview_time_left);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
		assertEquals("05:59", left.getText().toString());
		assertTrue(left.getCurrentTextColor() != exam.getResources().getColor(R.color.red));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("04:59", left.getText().toString());
		assertEquals(exam.getResources().getColor(R.color.red), left.getCurrentTextColor());
		tap(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals("考试时间到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm("试卷已成功提交，考试成绩将在日后公布。");
		waitForRequest("POST " + PAPER + "submitExamPaper {\"Q1\":2}");
	}

	@Test
	public void surveyModePostsToTheQuestionnaireAndReturnsOk() throws Exception {
		host = login(this);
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
		waitForRequest("POST /service/rest/sgmels.Questionnaire/P2001/submitQnUpdatedTask {\"R1\":1,\"R2\":1}");
		waitFor("closed", exam::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
		assertTrue(portal.log().stream().noneMatch(r -> r.contains("submitExamAnswer")));
	}
}
