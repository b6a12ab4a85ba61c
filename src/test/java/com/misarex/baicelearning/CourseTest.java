package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.model.Program;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CourseTest extends PortalTestBase {

	/** Logs zhangsan in and stores his person id, as the JavaScript does after login. */
	static ReactInstanceManager login(PortalTestBase test) {
		ReactInstanceManager host = test.startApp();
		host.call("LoginManager", "login", "zhangsan", "123456");
		// The stored user row comes last: the login clears the caches of another account before it.
		test.waitFor("user row", () -> Utils.getMyUser(RuntimeEnvironment.getApplication()) != null);
		host.call("LoginManager", "saveUserInfo", "P001");
		return host;
	}

	/**
	 * This removes the intent from the queue, so each later call sees only activities started
	 * after it; it gives null when none is queued.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Index in the request log of the first entry starting with the text, -1 if none. */
	private int requestIndex(String prefix) {
		List<String> log = portal.log();
		for (int i = 0; i < log.size(); i++) {
			if (log.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each neighbouring pair is checked: the earlier prefix must be logged and must first appear
	 * before the later one. A missing later prefix gives -1 and fails. For example, first indexes
	 * 0, 2 and 5 pass, while 3 followed by 1 fails.
	 */
	private void assertInOrder(String... prefixes) {
		for (int i = 1; i < prefixes.length; i++) {
			assertTrue(prefixes[i - 1] + " before " + prefixes[i], requestIndex(prefixes[i - 1]) >= 0
					&& requestIndex(prefixes[i - 1]) < requestIndex(prefixes[i]));
		}
	}

	@Test
	public void startStudyOpensScormCourseAtFirstChapter() {
		ReactInstanceManager host = login(this);
		host.call("PlayCourseManager", "startStudy", "PR100");
		// Waits for the last request of the sequence before checking the order. In the order
		// check, getIsCanStudy is matched by prefix alone.
		waitForRequest("GET /interface/carFactory.jsp?method=getIsCanStudy&personId=P001&programId=PR100");
		assertInOrder("GET /interface/carFactory.jsp?method=getProgram&personId=P001&programId=PR100",
				"GET /interface/carFactory.jsp?method=getScormProgram&programId=PR100&personId=P001",
				"GET /interface/carFactory.jsp?method=getIsCanStudy");
		// peek leaves the intent in the queue, so nextStarted below still receives it.
		waitFor("player", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(ScormWebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("PR100", intent.getStringExtra("programId"));
		// A SCORM course opens its first chapter's page on the portal in ScormWebActivity, with
		// the oritation extra set to 1.
		assertEquals(portal.url() + "/media/scorm/pr100/ch1.html", intent.getStringExtra("url"));
		assertEquals(1, intent.getIntExtra("oritation", 0));
	}

	@Test
	public void startStudyOpensOldCourseAtFirstItem() {
		ReactInstanceManager host = login(this);
		host.call("PlayCourseManager", "startStudy", "PR200");
		// For this older course the selectProgram POST is awaited. Its coursewares and voices
		// lists must be fetched before the study check, and the web player then opens at the first
		// item, CW201.
		waitForRequest("POST /service/rest/dm.Action/lms.Program@selectProgram/invoke");
		assertInOrder("GET /interface/carFactory.jsp?method=getProgram", "GET /app/api/coursewares.jsp?parentId=PR200",
				"GET /app/api/voices.jsp?parentId=PR200", "GET /interface/carFactory.jsp?method=getIsCanStudy");
		Intent intent = nextStarted();
		assertEquals(CourseDetailPlayBrowserActivity.class.getName(), intent.getComponent().getClassName());
		Schedule schedule = intent.getParcelableExtra(CourseDetailPlayBrowserActivity.INTENT_KEY_SCHEDULE);
		assertEquals("CW201", schedule.getScheduleID());
		assertEquals(portal.url() + "/media/web/cw201/index.html", schedule.getOnlineUrl());
	}

	@Test
	public void gotoChapterOpensTheGivenItemInItsPlayer() {
		ReactInstanceManager host = login(this);
		// The int is the item's index in the course: for PR200, index 1 is the video CW202 and
		// index 2 is the audio V201, and each opens the player for its kind.
		host.call("PlayCourseManager", "gotoChapter", "PR200", 1);
		waitFor("video player", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(CoursePlayActivity.class.getName(), intent.getComponent().getClassName());
		Schedule video = intent.getParcelableExtra(CoursePlayActivity.INTENT_KEY_SCHEDULE);
		assertEquals("CW202", video.getScheduleID());

		// The first intent was already removed by nextStarted, so this wait can only be satisfied
		// by the audio player's intent.
		host.call("PlayCourseManager", "gotoChapter", "PR200", 2);
		waitFor("audio player", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		intent = nextStarted();
		assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("V201", ((Schedule) intent.getParcelableExtra(AudioPlayerActivity.INTENT_KEY_SCHEDULE)).getScheduleID());
		Program program = intent.getParcelableExtra(AudioPlayerActivity.INTENT_KEY_PROGRAM);
		// The audio player also receives the program, whose image path is resolved against the
		// portal URL.
		assertEquals(portal.url() + "/media/images/pr200.png", program.getImage1());
	}

	@Test
	public void refusalsShowTheirMessageAndOpenNothing() {
		ReactInstanceManager host = login(this);
		// A mobile course first, so a PC-only course after it must not inherit its support.
		host.call("PlayCourseManager", "startStudy", "PR200");
		// The first course's intent is removed here, so each check below sees only what its own
		// refused call starts.
		waitFor("first course", () -> nextStarted() != null);
		// PR400 is refused by the check (PR100 comes first), PR300 is PC only, PR100's third chapter is locked.
		Object[][] cases = {{"该课程只能在电脑端学习！", "startStudy", "PR400"}, {"该课程只能在电脑端学习！", "startStudy", "PR300"},
				{"该章节禁止观看", "gotoChapter", "PR100", 2}};
		for (Object[] c : cases) {
			// Reset so waitForToast can't be satisfied by an earlier case, because the first two
			// cases share the same text.
			ShadowToast.reset();
			// The remaining cells become the call's arguments: one for startStudy and two for
			// gotoChapter.
			host.call("PlayCourseManager", (String) c[1], Arrays.copyOfRange(c, 2, c.length));
			waitForToast((String) c[0]);
			// A refusal must start no activity; the failure message names the program or chapter
			// argument.
			assertNull(c[2].toString(), nextStarted());
		}
	}
}
