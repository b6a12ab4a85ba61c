/*
 * Drives the live-class screen under Robolectric against a room that the tests steer through RtSdk
 * calls. Each test opens the activity with the extras its starter passes. It then drains the main
 * looper so the room's answers reach the UI before anything is asserted. The join password set
 * before every test decides whether a given watch password joins or is refused. The vote tests
 * join the room, publish a vote group into it, and work on the vote sheet the live class starts,
 * reading rows out of its expandable list.
 */
package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gensee.room.RtSdk;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class LiveClassTest extends PortalTestBase {
	/**
	 * Controller of the most recently opened live class, kept so a test can push configuration
	 * changes after open has returned.
	 */
	private ActivityController<VCTActivity> live;

	@Before
	public void lockRoom() {
		// Runs before each test: the room accepts only this watch password, which is why opening
		// with "0000" fails to join.
		RtSdk.roomJoinPwd("1234");
	}

	private static void idle() {
		// Runs every main-looper task that is already due without advancing the clock, so delayed
		// work such as a rollcall countdown tick stays pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the live class as its starter does and lets the join answer. */
	private VCTActivity open(String domain, String watchPwd) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VCTActivity.class)
				.putExtra(VCTActivity.INTENT_DOMAIN, domain)
				.putExtra(VCTActivity.INTENT_LOGIN_NAME, "zhangsan")
				.putExtra(VCTActivity.INTENT_LOGIN_PASSWORD, "123456")
				.putExtra(VCTActivity.INTENT_NICK_NAME, "张三")
				.putExtra(VCTActivity.INTENT_WATCH_PASSWORD, watchPwd)
				.putExtra(VCTActivity.INTENT_WEBCAST_ID, "W100");
		// setup() takes the activity through create, start, resume and visible; the idle that
		// follows lets the join started there be answered before the caller looks.
		live = Robolectric.buildActivity(VCTActivity.class, intent).setup();
		idle();
		return live.get();
	}

	private static void clickOk() {
		// Taps the positive button of the newest alert, then drains the looper so any alert or
		// finish it posts has happened before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void joinsAndLeaves() {
		VCTActivity activity = open("live.example", "1234");
		// The first dialog shown in this test is the loading dialog; once open has drained the
		// looper, the join has answered and the dialog is already dismissed.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("加载中", shadowOf(loading).getMessage().toString());
		assertFalse(loading.isShowing());
		waitForToast("您已加入成功");
		activity.findViewById(R.id.ivBack).performClick();
		assertTrue(activity.isFinishing());
		idle();
		// After leaving, a broadcast in the room reports false, which is how the test sees that
		// the room was left.
		assertFalse(RtSdk.roomBroadcastMsg("left"));

		// Wrong watch password: the failed join shows one alert, confirming it shows a second exit
		// alert, and only confirming that one finishes the activity.
		activity = open("live.example", "0000");
		assertEquals("加入失败，重试或联系管理员", alertText());
		clickOk();
		assertEquals("您已经成功退出", alertText());
		clickOk();
		assertTrue(activity.isFinishing());

		// An empty domain is refused with an alert, and the activity stays open.
		activity = open("", "1234");
		assertEquals("ip(domain)不正确", alertText());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void followsTheRoom() {
		VCTActivity activity = open("live.example", "1234");
		View controls = activity.findViewById(R.id.ivVideoSwitch);
		// A touch on the activity hides the playback controls; tapping the document view shows
		// them again.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		assertEquals(View.INVISIBLE, controls.getVisibility());
		activity.findViewById(R.id.docView).performClick();
		idle();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Expected end state after another touch and a notice broadcast: the notice text in
		// tvNotice and the controls visible.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		RtSdk.roomBroadcastMsg("下午三点开课");
		idle();
		assertEquals("下午三点开课", ((TextView) activity.findViewById(R.id.tvNotice)).getText().toString());
		assertEquals(View.VISIBLE, controls.getVisibility());

		View noVideo = activity.findViewById(R.id.ivVideoStatus);
		// ivVideoStatus marks missing video: gone while the room sends video, visible again once
		// it stops.
		RtSdk.roomVideo(true);
		idle();
		assertEquals(View.GONE, noVideo.getVisibility());
		RtSdk.roomVideo(false);
		idle();
		assertEquals(View.VISIBLE, noVideo.getVisibility());

		// A 125-second rollcall shows a dialog reading 02:05 (125 = 2 × 60 + 5); advancing the
		// looper clock by one second ticks it to 02:04.
		RtSdk.roomRollcall(125);
		idle();
		View call = ShadowDialog.getLatestDialog().findViewById(R.id.tvCallTime);
		assertEquals("02:05", ((TextView) call).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("02:04", ((TextView) call).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCallAction).performClick();
		waitForToast("签到成功");
		RtSdk.roomRollcall(3); // the first countdown is still running
		idle();
		// The 3-second rollcall gets its own dialog: after 2 seconds it reads 00:01 (3 − 2), and
		// after the third second the dialog closes itself.
		Dialog again = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:01", ((TextView) again.findViewById(R.id.tvCallTime)).getText().toString());
		assertTrue(again.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(again.isShowing());

		// Tapping the video switch asks for sensor landscape at once, but the layout only changes
		// after the qualifiers switch to land and a configuration change is delivered.
		controls.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		live.configurationChange();
		// In landscape the center and document containers are hidden; the switch then swaps the
		// video for the document.
		assertEquals(View.GONE, activity.findViewById(R.id.centerContainer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.docViewContainer).getVisibility());
		activity.findViewById(R.id.ivVideoSwitch).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.videoContainer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.docViewContainer).getVisibility());
		// A full back press (down then up) in landscape does not leave; it requests portrait
		// instead.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(activity.isFinishing());
		RuntimeEnvironment.setQualifiers("+port");
		live.configurationChange();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.videoContainer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.centerContainer).getVisibility());
		// The document full-screen button also requests landscape and hides the video straight
		// away, with no configuration change.
		activity.findViewById(R.id.ivDocLandScreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.GONE, activity.findViewById(R.id.videoContainer).getVisibility());
		// still portrait (no rotation yet), so back leaves
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Single choice worth 10 with answer 0 marked true, multiple choice worth 20 with answers 0
	 * and 1 marked true, and a fill-in worth 5 with no answers. The expected totals treat true as
	 * the right answer, and the full score of 30 = 10 + 20 gets nothing from the fill-in.
	 */
	private static VoteGroup vote() {
		return new VoteGroup("随堂投票", Arrays.asList(
				new VoteQuestion("1+1=?", "single", 10, Arrays.asList(new VoteAnswer("2", true), new VoteAnswer("3", false))),
				new VoteQuestion("偶数", "multi", 20, Arrays.asList(new VoteAnswer("2", true),
						new VoteAnswer("4", true), new VoteAnswer("5", false))),
				new VoteQuestion("心得", "fill", 5, Arrays.<VoteAnswer>asList())));
	}

	/** Publishes the vote in the joined room and returns the vote sheet the live class opens. */
	private VoteCommitActivity publish(VoteGroup group) {
		// The vote is published only after joining, and roomPublishVote is expected to report
		// true.
		open("live.example", "1234");
		assertTrue(RtSdk.roomPublishVote(group));
		idle();
		return startedActivity(VoteCommitActivity.class);
	}

	/** The row of a question (answer -1) or of one of its answers. */
	private static View row(VoteCommitActivity sheet, int question, int answer) {
		ExpandableListView list = sheet.findViewById(R.id.vote_query_expandlv);
		// Turns the packed group or child position into a flat list position, then subtracts the
		// first visible position to index the on-screen children; getChildAt gives null for a row
		// that is not laid out.
		int flat = list.getFlatListPosition(answer < 0 ? ExpandableListView.getPackedPositionForGroup(question)
				: ExpandableListView.getPackedPositionForChild(question, answer));
		// Drains the looper first so a layout posted by the previous click has run before the
		// child is read.
		idle();
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static void tapInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void answersAndSubmitsTheVote() {
		VoteGroup group = vote();
		VoteCommitActivity sheet = publish(group);
		assertEquals("随堂投票", ((TextView) sheet.findViewById(R.id.vote_query_votename_tv)).getText().toString());
		List<VoteAnswer> single = group.getM_questions().get(0).getM_answers();
		// Tapping answer 1 and then answer 0 of the single choice leaves only answer 0 chosen, and
		// that row's ivStatus shows it as selected.
		row(sheet, 0, 1).performClick();
		row(sheet, 0, 0).performClick();
		assertTrue(single.get(0).isM_bChoose());
		assertFalse(single.get(1).isM_bChoose());
		assertTrue(row(sheet, 0, 0).findViewById(R.id.ivStatus).isSelected());
		// Answer 2 of the multiple choice is tapped twice (on, then off), then 0 and 1, leaving
		// exactly the two answers marked true chosen.
		for (int answer : new int[] {2, 2, 0, 1}) {
			row(sheet, 1, answer).performClick();
		}
		List<VoteAnswer> multi = group.getM_questions().get(1).getM_answers();
		assertTrue(multi.get(0).isM_bChoose() && multi.get(1).isM_bChoose());
		assertFalse(multi.get(2).isM_bChoose());
		((EditText) row(sheet, 2, -1).findViewById(R.id.etFill)).setText("学会了");

		// Back on the sheet asks for confirmation, and cancelling keeps the sheet open.
		sheet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tapInDialog(R.id.btnCancle);
		assertFalse(sheet.isFinishing());
		sheet.findViewById(R.id.vote_commit_btn).performClick();
		// With every question answered the warning gives no count; confirming submits and scores
		// 30, both choice questions being fully right.
		assertEquals("您已经全部答完，确认提交？", dialogText(R.id.tvWarn));
		tapInDialog(R.id.btnComfirm);
		assertEquals("提交成功，您的分数为30分", dialogText(R.id.tvScore));
		// Leaving after the submit still asks for confirmation, and confirming finishes the sheet.
		sheet.findViewById(R.id.ivBack).performClick();
		tapInDialog(R.id.btnComfirm);
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void aFillInRowShownForAnotherQuestionKeepsEachAnswer() {
		List<VoteQuestion> questions = Arrays.asList(new VoteQuestion("心得", "fill", 5, Arrays.<VoteAnswer>asList()),
				new VoteQuestion("建议", "fill", 5, Arrays.<VoteAnswer>asList()));
		VoteCommitActivity sheet = publish(new VoteGroup("问卷", questions));
		// Passes the first question's row as convertView for the second question, as list
		// recycling would. The reused EditText must show the second question's empty answer, and
		// typing into it must leave the first question's text alone.
		View row = row(sheet, 0, -1);
		((EditText) row.findViewById(R.id.etFill)).setText("学会了");
		ExpandableListView list = sheet.findViewById(R.id.vote_query_expandlv);
		EditText fill = list.getExpandableListAdapter().getGroupView(1, true, row, list).findViewById(R.id.etFill);
		assertEquals("", fill.getText().toString());
		fill.setText("多练习");
		// Each fill-in answer is stored on its own VoteQuestion and read back through
		// getM_strAnwser.
		assertEquals("学会了", questions.get(0).getM_strAnwser());
		assertEquals("多练习", questions.get(1).getM_strAnwser());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void countsUnansweredAndScoresOnlyRightAnswers() {
		VoteCommitActivity sheet = publish(vote());
		// Submitting the untouched sheet warns of 3 unanswered questions and scores 0.
		sheet.findViewById(R.id.vote_commit_btn).performClick();
		assertEquals("您还有3个未答题，确认提交？", dialogText(R.id.tvWarn));
		tapInDialog(R.id.btnComfirm);
		assertEquals("提交成功，您的分数为0分", dialogText(R.id.tvScore));

		// Choosing the first option of each choice question leaves only the fill-in unanswered, so
		// the count drops to 1.
		row(sheet, 0, 0).performClick();
		row(sheet, 1, 0).performClick();
		sheet.findViewById(R.id.vote_commit_btn).performClick();
		assertEquals("您还有1个未答题，确认提交？", dialogText(R.id.tvWarn));
		tapInDialog(R.id.btnComfirm);
		// the blank sheet was not sent: the room still takes this one, and the half-right multiple choice scores nothing
		assertEquals("提交成功，您的分数为10分", dialogText(R.id.tvScore));
	}
}
