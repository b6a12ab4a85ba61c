/*
 * Drives each course player of the app against the local portal server and checks the requests it
 * logs there. Most tests log in through CourseTest.login, call a PlayCourseManager method on the
 * returned React host, wait for the activity the app starts and build it with started or
 * startedActivity. They then click its views and wait on the portal log with waitFor, which idles
 * the main looper so that HTTP answers reach the app. The last test builds the audio player
 * directly from a Schedule, with no login.
 */
package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

public class PlayerTest extends PortalTestBase {

	/**
	 * Counts the log entries that start with prefix. The counts run over the whole test, so later
	 * waits compare against running totals rather than the requests since the last step.
	 */
	private long requests(String prefix) {
		return portal.log().stream().filter(r -> r.startsWith(prefix)).count();
	}

	private void waitForStart() {
		// peekNextStartedActivity leaves the intent queued, so started() can still take it with
		// getNextStartedActivity afterwards.
		waitFor("player start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	/**
	 * Starts study of PR100 and checks that the web view loaded chapterUrl under the portal URL.
	 * The chapter list fills only after the answer arrives, so it waits until the adapter holds
	 * three rows.
	 */
	private ScormWebActivity openScorm(ReactInstanceManager host, String chapterUrl) {
		host.call("PlayCourseManager", "startStudy", "PR100");
		waitForStart();
		ScormWebActivity player = startedActivity(ScormWebActivity.class);
		assertEquals(portal.url() + chapterUrl, shadowOf((WebView) player.findViewById(R.id.webViewContent)).getLastLoadedUrl());
		ListView chapters = player.findViewById(R.id.lvChapter);
		waitFor("chapter list", () -> chapters.getAdapter().getCount() == 3);
		return player;
	}

	@Test
	public void scormPlayerCountsPlaysAndReportsCompletion() {
		ReactInstanceManager host = CourseTest.login(this);
		String count = "GET /interface/carFactory.jsp?method=createLogForScorm&personId=P001&programId=PR100";
		String complete = "GET /scormService/scormService.jsp?personId=P001&programId=PR100";
		ScormWebActivity first = openScorm(host, "/media/scorm/pr100/ch1.html");
		// Opening a chapter reports one play.
		waitFor("play counted", () -> requests(count) == 1);
		// The back button reports completion and finishes the activity.
		first.findViewById(R.id.ivBack).performClick();
		waitFor("completion", () -> requests(complete) == 1);
		assertTrue(first.isFinishing());

		// Chapter 1 is now FINISHED, so study resumes at chapter 2.
		ScormWebActivity second = openScorm(host, "/media/scorm/pr100/ch2.html");
		ListView chapters = second.findViewById(R.id.lvChapter);
		View menu = second.findViewById(R.id.ivMenu);
		// The menu toggles the chapter list, so the first click hides it and the second shows it
		// again.
		menu.performClick();
		assertEquals(View.GONE, chapters.getVisibility());
		menu.performClick();
		assertEquals(View.VISIBLE, chapters.getVisibility());
		// Picking row 1 hides the list and reports another play. That is the third, after the
		// opens of chapter 1 and chapter 2.
		chapters.performItemClick(null, 1, 1);
		assertEquals(View.GONE, chapters.getVisibility());
		waitFor("switch counted", () -> requests(count) == 3);
		// The back key, on key up, reports completion just as the back button does.
		second.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor("completion by key", () -> requests(complete) == 2);
	}

	@Test
	public void browserLoadsPageForPersonSharesAndReportsSpan() {
		ReactInstanceManager host = CourseTest.login(this);
		host.call("PlayCourseManager", "startStudy", "PR200");
		waitForStart();
		CourseDetailPlayBrowserActivity browser = startedActivity(CourseDetailPlayBrowserActivity.class);
		// The page URL carries the logged-in person's id as the gspid query parameter.
		assertEquals(portal.url() + "/media/web/cw201/index.html?gspid=P001",
				shadowOf((WebView) browser.findViewById(R.id.webview_live_course_detail)).getLastLoadedUrl());
		browser.findViewById(R.id.textview_share).performClick();
		// getNextStartedActivity takes the chooser from the queue; the chooser wraps the
		// ACTION_SEND intent in EXTRA_INTENT.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		browser.findViewById(R.id.textview_back).performClick();
		waitForRequest("GET /app/api/addLog.jsp?");
		// The study span is logged with the schedule id and person id at the end of the query.
		assertTrue(portal.log().stream().anyMatch(r -> r.startsWith("GET /app/api/addLog.jsp?")
				&& r.endsWith("&scheduleId=CW201&personId=P001")));
	}

	@Test
	public void videoPlayerMovesSlidesWithVideoAndReportsSpan() {
		// Storage is reported mounted before login; the slide download below writes under the
		// offline cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReactInstanceManager host = CourseTest.login(this);
		host.call("PlayCourseManager", "gotoChapter", "PR200", 1);
		waitForStart();
		ActivityController<CoursePlayActivity> screen = started(CoursePlayActivity.class);
		CoursePlayActivity player = screen.get();
		// The description is fetched from the portal before the video path is set.
		waitForRequest("GET /media/video/cw202/description.json");
		VideoView video = player.findViewById(R.id.videoview);
		waitFor("video", () -> (portal.url() + "/media/video/cw202/content.mp4").equals(shadowOf(video).getVideoPath()));
		assertTrue(video.isPlaying());

		ViewPager slides = player.findViewById(R.id.viewpage_ppt);
		// After a seek to 1500 ms, two seconds of looper time let the player move the pager to
		// index 1, the second slide.
		video.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, slides.getCurrentItem());

		File slide = new File(Utils.getDiskOfflineCacheDir(player), "Archive/cw202/slide2.png");
		player.findViewById(R.id.textview_switch_to_ppt).performClick();
		// Switching to the slides starts the download of slide2.png into the cache path built
		// above.
		waitFor("slide download", slide::exists);
		player.findViewById(R.id.textview_back).performClick();
		waitForRequest("GET /app/api/addLog.jsp?");
		assertTrue(portal.log().stream().anyMatch(r -> r.endsWith("&scheduleId=CW202&personId=P001")));
		screen.pause().stop().destroy();
		// After destroy, an empty main looper schedule shows that no repeating task outlives the
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no poll left running
	}

	@Test
	public void audioPlayerTogglesAndReportsEachPause() {
		ReactInstanceManager host = CourseTest.login(this);
		// Registers a 60000 ms duration with no preparation delay, so the shadow MediaPlayer can
		// prepare this URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(portal.url() + "/media/audio/v201.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer[] device = new MediaPlayer[1];
		// The create listener captures the MediaPlayer the activity makes, so the test can read
		// its state.
		ShadowMediaPlayer.setCreateListener((media, shadow) -> device[0] = media);
		host.call("PlayCourseManager", "gotoChapter", "PR200", 2);
		waitForStart();
		ActivityController<AudioPlayerActivity> screen = started(AudioPlayerActivity.class);
		AudioPlayerActivity player = screen.get();
		assertEquals("课程安排：接待要点（音频）", ((TextView) player.findViewById(R.id.textview_courseinfo)).getText().toString());
		waitFor("playing", () -> device[0].isPlaying());

		View button = player.findViewById(R.id.btnPlayUrl);
		String log = "GET /app/api/addLog.jsp?";
		// Each pause reports one span. Resuming reports nothing, so three clicks give two spans.
		button.performClick();
		assertFalse(device[0].isPlaying());
		waitFor("first span", () -> requests(log) == 1);
		button.performClick();
		assertTrue(device[0].isPlaying());
		button.performClick();
		waitFor("second span", () -> requests(log) == 2);
		assertTrue(portal.log().stream().filter(r -> r.startsWith(log)).allMatch(r -> r.endsWith("&scheduleId=V201&personId=P001")));
		screen.pause().stop().destroy(); // as when rotated or closed by the system
		// Destroying the screen releases the player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(device[0]).getState());
	}

	@Test
	public void offlineAudioWithoutSdCardSaysSoAndBackCloses() {
		// Storage is reported removed. The Schedule is built by hand with state 3 and passed in
		// the intent, so no login or portal call is involved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Schedule schedule = new Schedule();
		schedule.setState(3);
		schedule.setFileUrl(portal.url() + "/media/audio/v201.mp3");
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra(AudioPlayerActivity.INTENT_KEY_SCHEDULE, schedule)).setup().get();
		// The toast appears during setup.
		assertEquals("未发现SD卡", ShadowToast.getTextOfLatestToast());
		player.findViewById(R.id.btnPlayUrl).performClick();
		// After a click on the play button, the back key on key down still finishes the activity.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
	}
}
