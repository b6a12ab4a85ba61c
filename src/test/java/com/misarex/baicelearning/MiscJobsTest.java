/*
 * Covers small app services and adapters one test at a time, from the launcher badge broadcast and
 * image pager to the heartbeat, crash logging, chapter and notification rows, learning-path
 * services and REST calls. Network tests talk to the portal from the base class: they wait for a
 * request to appear in its log or poll until an asynchronous callback has answered.
 * ServerRestClient's static address and cookie store are state shared across calls. login() fills
 * the cookie store so that later calls carry the session, and the error cases move the address to
 * get failing answers.
 */
package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.adapter.ScormChapterAdapter;
import com.misarex.baicelearning.adapter.UserNotificationAdapter;
import com.misarex.baicelearning.model.RemarkEntity;
import com.misarex.baicelearning.model.ScormChapterEntity;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.model.UserNotificationMessage;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.services.CheckIsCanExamService;
import com.misarex.baicelearning.services.GetPathDetailService;
import com.misarex.baicelearning.services.GetPathSummaryService;
import com.misarex.baicelearning.services.GetStudyPathService;
import com.misarex.baicelearning.utils.CrashHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class MiscJobsTest extends PortalTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void setBadgeBroadcastsCountForLaunchActivityAndZeroRemoves() {
		ReactInstanceManager host = startApp();
		host.call("BadgeManager", "setBadge", 5);
		// A negative count is sent as 0, the value that removes the badge.
		host.call("BadgeManager", "setBadge", -1);
		List<Intent> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Keeps only badge-update broadcasts and ignores any others the app sent.
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
				sent.add(i);
			}
		}
		assertEquals(2, sent.size());
		// -9 as the default makes a missing extra fail rather than pass as 0.
		assertEquals(5, sent.get(0).getIntExtra("badge_count", -9));
		assertEquals(MainActivity.class.getName(), sent.get(0).getStringExtra("badge_count_class_name"));
		assertEquals(app.getPackageName(), sent.get(0).getStringExtra("badge_count_package_name"));
		assertEquals(0, sent.get(1).getIntExtra("badge_count", -9));
	}

	@Test
	public void fullScreenViewOpensAtPositionAndShowsTheFiles() throws Exception {
		File dir = Files.createTempDirectory("images").toFile();
		ArrayList<String> paths = new ArrayList<>();
		// Five PNGs whose widths 1 to 5 identify them, so pages can be told apart by bitmap width
		// alone.
		for (int width = 1; width <= 5; width++) {
			File file = new File(dir, width + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(file.getPath());
		}
		Intent intent = new Intent(app, FullScreenViewActivity.class)
				.putStringArrayListExtra(FullScreenViewActivity.INTENT_KEY_FULL_IMAGE_ARRAY, paths)
				.putExtra(FullScreenViewActivity.INTENT_KEY_POSITION, 3);
		ViewPager pager = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get()
				.findViewById(R.id.pager);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		Set<Integer> widths = new HashSet<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			widths.add(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap().getWidth());
		}
		// A ViewPager keeps one page on each side of the current one by default, so position 3
		// leaves pages 2, 3 and 4 attached, that is, the images 3, 4 and 5 pixels wide.
		assertEquals(new HashSet<>(Arrays.asList(3, 4, 5)), widths);
	}

	@Test
	public void heartbeatKeepsSessionInForegroundOnlyAndStopsWithService() throws Exception {
		// Logs in first so the keep-session post carries a session.
		login();
		ServiceController<HeartbeatService> controller = Robolectric.buildService(HeartbeatService.class).create();
		HeartbeatService service = controller.get();
		// Takes the timer task out by reflection and runs it directly, so the test never waits on
		// the service's timer.
		TimerTask beat = ReflectionHelpers.getField(service, "heartbeatTimerTask");
		beat.run();
		assertTrue(portal.log().contains("POST /interface/keepSession.jsp"));
		assertTrue(ShadowLog.getLogsForTag("baicelearning").stream().anyMatch(l -> l.msg.equals("***login success=true")));
		assertFalse(HeartbeatService.isApplicationInBackground);

		// Reports the app's only process at cached importance, which the service takes as
		// background; the next beat then sends nothing, so the log size is unchanged.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 0, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		int requests = portal.log().size();
		beat.run();
		assertTrue(HeartbeatService.isApplicationInBackground);
		assertEquals(requests, portal.log().size());

		Timer timer = ReflectionHelpers.getField(service, "heartbeatTimer");
		// Destroying the service cancels its timer, and a cancelled Timer throws
		// IllegalStateException on schedule.
		controller.destroy();
		assertThrows(IllegalStateException.class, () -> timer.schedule(service.new HeartbeatTimerTask(service), 1));
	}

	@Test
	public void uncaughtExceptionIsLoggedToFileThenHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<>();
		// Installed before init so the crash handler finds it as the existing default handler and
		// passes exceptions on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		CrashHandler.getInstance().init(app);
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		// join returns after the worker's uncaught exception has gone through the handlers on that
		// thread.
		worker.join();
		// Exactly one crash file is expected under files/crash, naming the thread and the
		// exception.
		File[] logs = new File(app.getFilesDir(), "crash").listFiles();
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("thread=worker") && text.contains("IllegalStateException: boom"));
		assertEquals("boom", handedOn.get(0).getMessage());
	}

	@Test
	public void scormChapterRowsAndPlayButton() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		// Three chapters, one per status; only the first carries a URL and an orientation, and the
		// third is not allowed.
		ArrayList<ScormChapterEntity> chapters = new Gson().fromJson("[{name:'第一章',status:'FINISHED',allow:'YES',"
				+ "androidUrl:'u1',orientation:1},{name:'第二章',status:'INCOMPLETE',allow:'YES'},"
				+ "{name:'第三章',status:'NOTSTART',allow:'NO'}]", new TypeToken<ArrayList<ScormChapterEntity>>() {
				}.getType());
		User user = new User();
		user.setPersonId("P001");
		// The boolean chooses the path checked below: true asks the server and opens the chapter,
		// false shows a help dialog.
		ScormChapterAdapter adapter = new ScormChapterAdapter(context, "PR100", chapters, true, user);
		FrameLayout parent = new FrameLayout(context);
		String[] expected = {"已完成", "未完成", "未开始"};
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, parent);
			assertEquals(chapters.get(i).getName(), ((TextView) row.findViewById(R.id.textview_item_name)).getText().toString());
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
		}

		// Playing a chapter first asks the server whether this person may study the program, then
		// starts ScormWebActivity with the chapter's URL and orientation under the extra keys as
		// spelled.
		play(adapter, 0, parent);
		waitForRequest("GET /interface/carFactory.jsp?method=getIsCanStudy&personId=P001&programId=PR100");
		waitFor("chapter opened", () -> shadowOf(context).peekNextStartedActivity() != null);
		Intent chapter = shadowOf(context).getNextStartedActivity();
		assertEquals(ScormWebActivity.class.getName(), chapter.getComponent().getClassName());
		assertEquals("u1", chapter.getStringExtra("url"));
		assertEquals(1, chapter.getIntExtra("oritation", 0));

		// A chapter whose allow is NO is refused with a toast.
		play(adapter, 2, parent);
		waitForToast("该章节禁止观看");

		play(new ScormChapterAdapter(context, "PR100", chapters, false, user), 0, parent);
		waitFor("help dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(context).getNextStartedActivity();
		assertEquals(MyBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(portal.url() + "/app/help.jsp?name=android_help", browser.getStringExtra(MyBrowserActivity.INTENT_KEY_URL));

		// For a program the server refuses, a new alert appears and no chapter is started;
		// comparing against the help dialog tells the two alerts apart.
		play(new ScormChapterAdapter(context, "PR400", chapters, true, user), 0, parent);
		waitFor("refusal dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != help);
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void notificationRowsShowMessageMarkerIconAndRightClick() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		// The boolean after each message marks it as read: the first is unread with an icon
		// address, the other two are read with a null and an empty address.
		UserNotificationAdapter adapter = new UserNotificationAdapter(context, Arrays.asList(
				new UserNotificationMessage("课程已更新", portal.url() + "/media/avatar/default.png", false),
				new UserNotificationMessage("考试提醒", null, true), new UserNotificationMessage("直播预告", "", true)), 80, true);
		int[] clicked = {-1};
		adapter.setOnRightItemClickListener((v, position) -> clicked[0] = position);
		FrameLayout parent = new FrameLayout(context);
		View unread = adapter.getView(0, null, parent);
		View read = adapter.getView(1, null, parent);
		assertEquals("课程已更新", ((TextView) unread.findViewById(R.id.tv_msg)).getText().toString());
		assertEquals(View.VISIBLE, unread.findViewById(R.id.new_indicator).getVisibility());
		assertEquals(View.INVISIBLE, read.findViewById(R.id.new_indicator).getVisibility());
		// Both the null and the empty address keep the placeholder drawable.
		ImageView placeholder = read.findViewById(R.id.iv_icon);
		assertEquals(R.drawable.notification_icon_message, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
		ImageView noAddress = adapter.getView(2, null, parent).findViewById(R.id.iv_icon);
		assertEquals(R.drawable.notification_icon_message, shadowOf(noAddress.getDrawable()).getCreatedFromResId());
		ImageView icon = unread.findViewById(R.id.iv_icon);
		waitForRequest("GET /media/avatar/default.png");
		// Picasso's dispatcher batches results for 200 ms of the looper clock before handing them on
		waitFor("icon", () -> {
			// Each poll advances the looper clock by 250 ms, past that window, until the loaded
			// image replaces the placeholder.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.notification_icon_message;
		});
		// The right-hand item of row 1 reports position 1 to the listener.
		read.findViewById(R.id.item_right).performClick();
		assertEquals(1, clicked[0]);
	}

	@Test
	public void learningPathServicesHandBackParsedAnswersOrNull() {
		Map<Object, Object> got = new HashMap<>();
		// Every service answers through this one callback with its own tag, so the map collects
		// one answer per tag and 4 means all have answered.
		HttpAsyncResultInterface callback = (tag, status, result) -> got.put(tag, result);
		new GetStudyPathService(app, 1, callback).get("P001");
		new GetPathDetailService(app, 2, callback).get("P001", "L1");
		new GetPathSummaryService(app, 3, callback).get("P001");
		new CheckIsCanExamService(app, 4, callback).check("P001", "PR100");
		waitFor("answers", () -> got.size() == 4);
		Gson gson = new Gson();
		// Answers are compared as JSON trees whatever class each service parsed into; only the
		// exam check is read as a RemarkEntity.
		assertEquals("L2", gson.toJsonTree(got.get(1)).getAsJsonObject().getAsJsonArray("data").get(1)
				.getAsJsonObject().get("id").getAsString());
		assertEquals("PR200", gson.toJsonTree(got.get(2)).getAsJsonObject().getAsJsonArray("data").get(1)
				.getAsJsonObject().get("programId").getAsString());
		assertEquals(2, gson.toJsonTree(got.get(3)).getAsJsonObject().getAsJsonObject("data").get("pathCount").getAsInt());
		assertEquals("请先完成课程《安全驾驶基础》的学习", ((RemarkEntity) got.get(4)).getRemark());

		// Under a path the portal answers with 404, the summary service hands back null.
		ServerRestClient.SERVER_URL = portal.url() + "/none";
		new GetPathSummaryService(app, 5, callback).get("P001");
		waitFor("404 answer", () -> got.containsKey(5));
		assertNull(got.get(5));
	}

	@Test
	public void restCallsBuildTheirRequestsAndSendTheSession() throws Exception {
		login();
		// The @mention and the #topic# in the message are expected in the post as alertPersonIds
		// and topic, URL-encoded as UTF-8.
		ServerRestClient.sendCommunityMessage("转发 @李四 #驾驶技巧# 好", "@李四 #驾驶技巧# 好", new ArrayList<>(), new Answer());
		ServerRestClient.getCommunityMessages(0, null, "雨天", new Answer());
		Answer page = new Answer();
		ServerRestClient.getProgramFavourite(2, page);
		// Paging uses NUM_ITEM_PER_PAGE: page 0 starts at 0 and page 2 at 2 × n, each with limit
		// n.
		int n = ConfigureSetting.NUM_ITEM_PER_PAGE;
		waitForRequest("GET /app/api/blog/invitationByCondition.jsp?limit=" + n + "&start=0&content=%E9%9B%A8%E5%A4%A9");
		waitForRequest("GET /app/api/blog/myProgramCollect.jsp?start=" + 2 * n + "&limit=" + n);
		waitForRequest("POST /app/api/blog/addInvitation.jsp ");
		String post = portal.log().stream().filter(r -> r.startsWith("POST /app/api/blog/addInvitation")).findFirst().get();
		assertTrue(post, post.contains("alertPersonIds=%E6%9D%8E%E5%9B%9B") && post.contains("topic=%E9%A9%BE%E9%A9%B6%E6%8A%80%E5%B7%A7"));
		// The favourites page comes back as the body of a successful response, expected to be JSON
		// that begins with totalCount.
		waitFor("page", () -> page.body != null);
		assertTrue(page.body, page.body.startsWith("{\"totalCount\""));
	}

	/**
	 * Keeps a successful body as UTF-8 text and ignores failures, so body stays null unless the
	 * request succeeded.
	 */
	static class Answer extends AsyncHttpResponseHandler {
		String body;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			body = new String(response, StandardCharsets.UTF_8);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
		}
	}

	private void play(ScormChapterAdapter adapter, int position, FrameLayout parent) {
		// Each call inflates a fresh row (no convertView) and taps its state icon, which starts
		// the play path.
		adapter.getView(position, null, parent).findViewById(R.id.imageview_item_state).performClick();
	}

	/** Logs zhangsan in through the app's client, so the shared cookie store holds the session. */
	private void login() {
		ServerRestClient.login("zhangsan", "123456", new Answer());
		// Polls the shared cookie store rather than the handler, because the session cookie is
		// what later calls need.
		waitFor("session cookie", () -> ServerRestClient.myCookieStore.getCookies().size() > 0);
	}
}
