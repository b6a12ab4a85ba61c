package com.misarex.baicelearning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.net.ServerRestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Starts the portal stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
	protected PortalServer portal;

	@Before
	public void startPortal() throws Exception {
		portal = PortalServer.start(0);
		ServerRestClient.SERVER_URL = portal.url();
		ServerRestClient.myCookieStore = null;
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/** Runs the main looper until the condition holds (the app's HTTP answers arrive on it). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in has logged a request that starts with the given text. */
	protected void waitForRequest(String prefix) {
		waitFor(prefix, () -> portal.log().stream().anyMatch(r -> r.startsWith(prefix)));
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Launches the app as its launcher does and returns the React host's module manager. */
	protected ReactInstanceManager startApp() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
				.getReactInstanceManager();
	}

	/** The activity the app started last, built and resumed as Android would. */
	protected <T extends Activity> T startedActivity(Class<T> type) {
		return started(type).get();
	}

	protected <T extends Activity> ActivityController<T> started(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next).setup();
	}
}
