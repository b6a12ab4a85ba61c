/*
 * Runs AppStart step scripts end to end under Robolectric, with native graphics, and checks what
 * they print and what the portal logged. run swaps System.out for a buffer while start.start() and
 * start.steps(steps) run, then returns the captured text. Steps are separated by semicolons: open
 * an activity with extras, type into a view, click by text or view id, back, call a React module
 * method with arguments, or send room commands. stop() shuts the start down after each test.
 */
package start;

import static org.junit.Assert.assertTrue;

import com.misarex.baicelearning.HeartbeatService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start plays the user's and the host's part, as its README steps say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStepsTest {
	/**
	 * JUnit makes a new test instance for each test, so every test gets its own AppStart.
	 */
	private final AppStart start = new AppStart();

	/** Runs the steps from a fresh start and returns what the start printed. */
	private String run(String steps) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// UTF-8 with autoflush makes the Chinese texts survive the decode with UTF-8 below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			start.start();
			start.steps(steps);
		} finally {
			// Restoring in finally keeps a failing step from leaving later output captured.
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8.name());
	}

	@After
	public void stop() {
		start.stop();
	}

	@Test
	public void typesAndClicksTextsInDialogsAndListRowsAndRunsTheServices() throws Exception {
		run("open MissionListActivity; type usernameText zhangsan; type passwordText 123456; click 登录; back; "
				+ "ExamManager.gotoExam E100 30; click 开始考试; click B. 降低; click tvNext");
		// The login posts the typed credentials, with a source marker appended to the user name.
		assertTrue(start.portal.log().contains("POST /j_spring_security_check j_password=123456&j_username=zhangsan%23source%23SGMAPP"));
		// Choosing option B submits 2 as the answer to Q1.
		assertTrue(start.portal.log().contains("POST /service/rest/sgmels.ExamPaper/P1001/submitExamAnswer {\"Q1\":2}"));
		assertTrue(HeartbeatService.isHeartbeatServiceRunning);
	}

	@Test
	public void theDevicePlaysMediaAndAnotherAppTakesTheShare() throws Exception {
		String printed = run("LoginManager.login zhangsan 123456; LoginManager.saveUserInfo P001; "
				+ "PlayCourseManager.gotoChapter PR200 1; click textview_back; PlayCourseManager.gotoChapter PR200 2; back; "
				+ "PlayCourseManager.startStudy PR200; click textview_share");
		// (?s) lets .* match across newlines; the screen line follows the activity name.
		assertTrue(printed, printed.matches("(?s).*CoursePlayActivity\nscreen:.*\\[video \\d+ ms playing].*"));
		// The audio position must lie between 1 and 9 seconds of the 01:00 duration.
		assertTrue(printed, printed.matches("(?s).*AudioPlayerActivity\nscreen:.* \\[00:0[1-9]/01:00].*"));
		assertTrue(printed, printed.contains("for another app: android.intent.action.CHOOSER"));
		assertTrue(printed, printed.contains("android.intent.extra.TEXT="));
	}

	@Test
	public void printsLaunchOptionsBroadcastsPagesAndTheRoomsEvents() throws Exception {
		// Extras take a type suffix such as :list or :int, and data= sets the intent's data URI.
		String printed = run("open MainActivity data=baicelearning://course/open?programId=PR100; BadgeManager.setBadge 5; "
				+ "open FullScreenViewActivity full_image_array:list=stubs/portal/media/images/pr100.png,stubs/portal/media/images/pr200.png position:int=1; "
				+ "room pwd 1234; open VCTActivity INTENT_DOMAIN=live.example INTENT_WEBCAST_ID=W100 INTENT_WATCH_PASSWORD=1234; "
				+ "room msg 下午三点开课; room rollcall 60; click 签到");
		assertTrue(printed, printed.contains("original_url=baicelearning://course/open?programId=PR100"));
		assertTrue(printed, printed.matches("(?s).*broadcast: android.intent.action.BADGE_COUNT_UPDATE [^\n]*badge_count=5.*"));
		// Position 1 opens the viewer on the second of the two images.
		assertTrue(printed, printed.contains("FullScreenViewActivity\nscreen: [page 2/2]"));
		assertTrue(printed, printed.contains("[下午三点开课]"));
		assertTrue(printed, printed.contains("toast: 签到成功"));
	}
}
