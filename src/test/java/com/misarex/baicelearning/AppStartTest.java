package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends PortalTestBase {

	@Test
	public void launcherRegistersModulesAndStartsHeartbeat() {
		ReactInstanceManager host = startApp();
		// Each module the JavaScript uses must be registered under exactly this name.
		for (String name : new String[] {"LoginManager", "ExamManager", "BadgeManager", "PlayCourseManager"}) {
			assertNotNull(name, host.getModule(name));
		}
		// A plain launch carries no deep link, so there is no OpenURL bundle.
		assertNull(host.getLaunchOptions().getBundle("OpenURL"));
		// The first service started by the launch must be the heartbeat.
		assertEquals(HeartbeatService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deepLinkBecomesLaunchOptions() {
		// Only the activity is built here, without startApp, so the launch options come solely
		// from this VIEW intent.
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("baicelearning://course/open?id=PR100"))).setup();
		Bundle url = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
				.getReactInstanceManager().getLaunchOptions().getBundle("OpenURL");
		assertEquals("baicelearning://course/open?id=PR100", url.getString("original_url"));
		assertEquals("baicelearning", url.getString("scheme"));
		// The URI's host is stored under the key sgmlmshost, and its query without the ? is stored
		// under params.
		assertEquals("course", url.getString("sgmlmshost"));
		assertEquals("id=PR100", url.getString("params"));
	}

	@Test
	public void saveUserInfoRegistersTheBoundDevice() {
		// Cleared first so the wait below passes only once this run's push binding has filled it
		// in.
		Utils.baiduChannelId = "";
		ReactInstanceManager host = startApp();
		waitFor("push bind", () -> Utils.baiduChannelId.length() > 0);
		host.call("LoginManager", "login", "zhangsan", "123456");
		waitForRequest("POST /j_spring_security_check");
		// The login answer's cookies must be stored before saveUserInfo, so the registration
		// request goes out in a logged-in session.
		waitFor("login answer", () -> ServerRestClient.myCookieStore.getCookies().size() > 0);
		host.call("LoginManager", "saveUserInfo", "P001");
		assertEquals("P001", MyApplication.personId);
		waitForRequest("GET /interface/sgm/registerDevices.jsp?personId=P001");
		// The registration must carry the channel and user ids that the push binding stored in
		// Utils.
		assertTrue(portal.log().stream().anyMatch(r -> r.startsWith("GET /interface/sgm/registerDevices.jsp")
				&& r.contains("channelId=" + Utils.baiduChannelId) && r.contains("userId=" + Utils.baiduUserId)));
	}
}
