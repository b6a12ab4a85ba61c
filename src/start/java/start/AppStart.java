// The start: runs the app on Robolectric (its Android host) against the portal, and plays the JavaScript's part.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactMethod;
import com.gensee.room.RtSdk;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;
import com.misarex.baicelearning.MainActivity;
import com.misarex.baicelearning.net.ServerRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * Steps come from -Dsteps, separated by ';': "Module.method arg..." calls a module's @ReactMethod as the
 * JavaScript does; "open ClassName key=value..." opens a screen by intent (key:int=, key:bool=, key:list=a,b for
 * other extra types, data=URI for its data); "click name" clicks the shown view whose id name or text is name;
 * "type idName text" types into a view; "back" presses the back key; "wait SECONDS" lets real time pass; "room pwd|msg|
 * video|rollcall|vote ..." acts as the live room's organizer. The portal is -Dportal.url (or PORTAL_URL), else
 * the stand-in is started on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** What happened beside the screen since the last step: printed with it. */
	private final List<String> events = new ArrayList<>();
	private int shot;
	private int broadcasts;
	private int startId;
	/** The portal stand-in, when the start runs it. */
	PortalServer portal;

	@Test
	public void run() throws Exception {
		start();
		try {
			steps(System.getProperty("steps", ""));
		} finally {
			stop();
		}
	}

	/** Points the app at the portal, sets up the device and launches the app. */
	void start() throws Exception {
		String url = System.getProperty("portal.url", System.getenv("PORTAL_URL"));
		portal = url == null ? PortalServer.start(0) : null;
		ServerRestClient.SERVER_URL = url == null ? portal.url() : url;
		// The device: a mounted SD card, and a media player that plays any source for a minute.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		open(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
		show("start");
	}

	/** Stops the services the app started, and the portal stand-in. */
	void stop() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		if (portal != null) {
			portal.stop();
		}
	}

	void steps(String steps) throws Exception {
		ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
				.getReactInstanceManager();
		for (String step : steps.split(";")) {
			step = step.trim();
			String[] words = step.split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("back")) {
				for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
					if (dialogs().isEmpty()) {
						top().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
					} else {
						dialogs().get(0).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
					}
				}
			} else if (words[0].equals("click")) {
				click(find(step.split("\\s+", 2)[1]));
			} else if (words[0].equals("type")) {
				((TextView) find(words[1])).setText(words.length > 2 ? step.split("\\s+", 3)[2] : "");
			} else if (words[0].equals("wait")) {
				for (int i = 0; i < Integer.parseInt(words[1]) * 10; i++) {
					tick(100);
				}
			} else if (words[0].equals("room")) {
				events.add(room(words[1], step.split("\\s+", 3)[2]) ? "room: done" : "room: no one in the room");
			} else if (words[0].equals("open")) {
				RuntimeEnvironment.getApplication().startActivity(intent(words).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				String[] target = words[0].split("\\.");
				Object[] args = new Object[words.length - 1];
				for (Method m : host.getModule(target[0]).getClass().getMethods()) {
					if (m.getName().equals(target[1]) && m.isAnnotationPresent(ReactMethod.class) && m.getParameterCount() == args.length) {
						for (int i = 0; i < args.length; i++) {
							args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
						}
					}
				}
				host.call(target[0], target[1], args);
			}
			show(step);
		}
	}

	/** The intent of "open ClassName key=value...". */
	private static Intent intent(String[] words) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
				(words[1].contains(".") ? "" : "com.misarex.baicelearning.") + words[1]);
		for (int i = 2; i < words.length; i++) {
			String[] key = words[i].substring(0, words[i].indexOf('=')).split(":");
			String value = words[i].substring(words[i].indexOf('=') + 1);
			String type = key.length > 1 ? key[1] : "";
			if (key[0].equals("data")) {
				intent.setData(Uri.parse(value));
			} else if (type.equals("int")) {
				intent.putExtra(key[0], Integer.parseInt(value));
			} else if (type.equals("bool")) {
				intent.putExtra(key[0], Boolean.parseBoolean(value));
			} else if (type.equals("list")) {
				intent.putStringArrayListExtra(key[0], new ArrayList<>(Arrays.asList(value.split(","))));
			} else {
				intent.putExtra(key[0], value);
			}
		}
		return intent;
	}

	/** The live room's organizer: false when no client is in the room. */
	private static boolean room(String action, String arg) throws Exception {
		switch (action) {
			case "pwd":
				RtSdk.roomJoinPwd(arg);
				return true;
			case "msg":
				return RtSdk.roomBroadcastMsg(arg);
			case "video":
				return RtSdk.roomVideo(arg.equals("on"));
			case "rollcall":
				return RtSdk.roomRollcall(Integer.parseInt(arg));
			case "vote":
				return RtSdk.roomPublishVote(vote(new JSONObject(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8))));
			default:
				throw new IllegalArgumentException("room " + action);
		}
	}

	/** A vote from its JSON: title; questions with text, type, score and choices, each with text and correct. */
	private static VoteGroup vote(JSONObject json) throws Exception {
		List<VoteQuestion> questions = new ArrayList<>();
		JSONArray questionArray = json.getJSONArray("questions");
		for (int i = 0; i < questionArray.length(); i++) {
			JSONObject question = questionArray.getJSONObject(i);
			List<VoteAnswer> answers = new ArrayList<>();
			JSONArray choices = question.optJSONArray("choices");
			for (int j = 0; choices != null && j < choices.length(); j++) {
				answers.add(new VoteAnswer(choices.getJSONObject(j).getString("text"), choices.getJSONObject(j).optBoolean("correct")));
			}
			questions.add(new VoteQuestion(question.getString("text"), question.getString("type"), question.optInt("score"), answers));
		}
		return new VoteGroup(json.getString("title"), questions);
	}

	/**
	 * The shown view whose id name or text is name: in the showing dialogs first, then on the top screen; else a
	 * view with that id in a hidden bar (that a tap would show).
	 */
	private View find(String name) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
		for (View root : roots()) {
			for (View view : views(root)) {
				if (shown(view) && ((id != 0 && view.getId() == id)
						|| (view instanceof TextView && ((TextView) view).getText().toString().equals(name)))) {
					return view;
				}
			}
		}
		for (View root : roots()) {
			View found = id == 0 ? null : root.findViewById(id);
			if (found != null && found.getVisibility() == View.VISIBLE) {
				return found;
			}
		}
		throw new IllegalArgumentException("nothing shown as " + name);
	}

	/** The view and the views under it, parents first. */
	private static List<View> views(View view) {
		List<View> views = new ArrayList<>();
		views.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return views;
	}

	/**
	 * Clicks the view, or the first of its parents that listens; a row of a list that doesn't is clicked as its item;
	 * else the view is tapped.
	 */
	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		}
	}

	/** Visible with its parents and on screen, not on a page scrolled away. */
	private static boolean shown(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	/** The dialogs showing over the top screen (a closed or covered screen's go with it), latest first. */
	private List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialog.isShowing() && (!(owner instanceof Activity) || owner == top())) {
				dialogs.add(0, dialog);
			}
		}
		return dialogs;
	}

	/** The showing dialogs, latest first, then the top screen. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		for (Dialog dialog : dialogs()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** Lets the app run for 100 ms of its time, plays the shown videos, and opens what it started. */
	private void tick(long sleep) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(sleep);
		// The device plays a playing video on: its position moves with the app's clock.
		for (View view : views(top().getWindow().getDecorView())) {
			if (view instanceof VideoView && ((VideoView) view).isPlaying()) {
				((VideoView) view).seekTo(((VideoView) view).getCurrentPosition() + 100);
			}
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() == null) {
			Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
			events.add("for another app: " + next.getAction() + " " + next.getExtras()
					+ (inner == null ? "" : " -> " + inner.getAction() + " " + inner.getExtras()));
		} else if (next != null) {
			open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			String name = service.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
			}
			services.get(name).startCommand(0, ++startId);
		}
	}

	private Activity top() {
		return screens.peek().get();
	}

	/** Opens a screen over the top one, which stops, and prints the launch options a MainActivity hands to the JavaScript. */
	private void open(ActivityController<? extends Activity> screen) {
		if (!screens.isEmpty()) {
			screens.peek().pause().stop();
		}
		screens.push(screen.setup());
		if (top() instanceof MainActivity) {
			events.add("launch options: " + ((ReactApplication) top().getApplication()).getReactNativeHost()
					.getReactInstanceManager().getLaunchOptions());
		}
	}

	/** Closes the finished screens on top; the one below comes back. */
	private void close() {
		boolean closed = false;
		while (screens.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> screen = screens.pop();
			(closed ? screen : screen.pause().stop()).destroy();
			closed = true;
		}
		if (closed) {
			screens.peek().restart().resume();
		}
	}

	/** Lets the app run for a while, opens what it started, and prints and saves the screen. */
	private void show(String step) throws Exception {
		for (int i = 0; i < 30; i++) {
			tick(50);
		}
		close();
		Activity top = top();
		System.out.println("\n=== " + step + " -> " + top.getClass().getSimpleName());
		System.out.println("screen:" + texts(top.getWindow().getDecorView()));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			System.out.println("broadcast: " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getExtras());
		}
		for (String event : events) {
			System.out.println(event);
		}
		events.clear();
		List<Dialog> dialogs = dialogs();
		for (Dialog dialog : dialogs) {
			System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", shot++, top.getClass().getSimpleName()));
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (!dialogs.isEmpty()) {
			canvas.drawColor(0x99000000); // the dim behind a dialog
		}
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View dialogRoot = dialogs.get(i).getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png);
	}

	/** The shown texts, a video's place and a pager's page. */
	private static String texts(View root) {
		StringBuilder texts = new StringBuilder();
		for (View view : views(root)) {
			if (shown(view) && view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.append(" [").append(((TextView) view).getText()).append(']');
			}
			if (shown(view) && view instanceof VideoView) {
				texts.append(" [video ").append(((VideoView) view).getCurrentPosition()).append(" ms")
						.append(((VideoView) view).isPlaying() ? " playing]" : "]");
			}
			if (shown(view) && view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
				texts.append(" [page ").append(((ViewPager) view).getCurrentItem() + 1).append('/')
						.append(((ViewPager) view).getAdapter().getCount()).append(']');
			}
		}
		return texts.toString();
	}
}
