// The start: runs the app on Robolectric (its Android host) against the portal, and plays the JavaScript's part.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactMethod;
import com.misarex.baicelearning.MainActivity;
import com.misarex.baicelearning.net.ServerRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * Steps come from -Dsteps, separated by ';': "Module.method arg..." calls a module's @ReactMethod as the
 * JavaScript does; "open ClassName key=value..." opens a screen by intent with string extras; "click idName"
 * clicks a view of the top screen; "back" presses back. The portal is -Dportal.url (or PORTAL_URL), else the
 * stand-in is started on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final Deque<Activity> screens = new ArrayDeque<>();
	private int shot;

	@Test
	public void run() throws Exception {
		String url = System.getProperty("portal.url", System.getenv("PORTAL_URL"));
		PortalServer portal = url == null ? PortalServer.start(0) : null;
		ServerRestClient.SERVER_URL = url == null ? portal.url() : url;
		screens.push(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
		show("start");
		ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
				.getReactInstanceManager();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("back")) {
				screens.peek().onBackPressed();
			} else if (words[0].equals("click")) {
				Activity top = screens.peek();
				top.findViewById(top.getResources().getIdentifier(words[1], "id", top.getPackageName())).performClick();
			} else if (words[0].equals("open")) {
				Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
						(words[1].contains(".") ? "" : "com.misarex.baicelearning.") + words[1]);
				for (int i = 2; i < words.length; i++) {
					intent.putExtra(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
				}
				RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
			show(step.trim());
		}
		if (portal != null) {
			portal.stop();
		}
	}

	/** Lets the app run for a while, opens what it started, and prints and saves the screen. */
	private void show(String step) throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
			}
		}
		while (screens.size() > 1 && screens.peek().isFinishing()) {
			screens.pop();
		}
		Activity top = screens.peek();
		System.out.println("\n=== " + step + " -> " + top.getClass().getSimpleName());
		StringBuilder texts = new StringBuilder();
		collect(top.getWindow().getDecorView(), texts);
		System.out.println("screen:" + texts);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder dialogTexts = new StringBuilder();
			collect(dialog.getWindow().getDecorView(), dialogTexts);
			if (dialog instanceof AlertDialog) {
				dialogTexts.append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
			}
			System.out.println("dialog:" + dialogTexts);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", shot++, top.getClass().getSimpleName()));
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View dialogRoot = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
