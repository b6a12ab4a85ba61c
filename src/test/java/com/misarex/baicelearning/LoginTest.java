/*
 * Exercises signing in from the login screen, through the app's LoginManager module and after a
 * session expires, as well as changing the password. The server side is the portal, whose request
 * log lets the tests count login posts. Each screen login builds LoginActivity flagged as coming
 * from a logout, so it shows the form rather than logging in by itself. A successful login shows
 * up as the screen finishing and a user row stored in the local database, which storedUser
 * flattens to one string for comparison.
 */
package com.misarex.baicelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LoginTest extends PortalTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the login screen as after a logout (no auto-login), types the account and taps login. */
	private LoginActivity login(String account, String password) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra(LoginActivity.INTENT_KEY_IS_FROM_LOGOUT, true)).setup().get();
		type(screen, R.id.usernameText, account);
		type(screen, R.id.passwordText, password);
		screen.findViewById(R.id.textview_login).performClick();
		return screen;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private long logins() {
		// Each log entry starts with method and path, so this counts every login form post that
		// reached the portal.
		return portal.log().stream().filter(r -> r.startsWith("POST /j_spring_security_check")).count();
	}

	/** The stored user row, columns joined by "|", or null. */
	private String storedUser() {
		// Reads only the first row. Each column appends its value and a trailing "|", so an empty
		// table leaves the builder empty and null is returned. A null column appends "null|"
		// through string concatenation.
		Cursor c = new DatabaseHelper(app).queryAll(DataType.USER);
		StringBuilder row = new StringBuilder();
		for (String column : new String[] {"account", "password", "is_auto_login", "name", "major_department_display",
				"organization_display", "is_dealer", "person_id", "user_role"}) {
			row.append(c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) + "|" : "");
		}
		c.close();
		return row.length() == 0 ? null : row.toString();
	}

	@Test
	public void screenLoginStoresUserClearsOtherAccountAndAutoLogsInNextTime() throws Exception {
		// Seeds another account's user row, an interrupted exam and a cached missions file, all of
		// which are expected to be cleared when a different account logs in.
		DatabaseHelper db = new DatabaseHelper(app);
		ContentValues other = new ContentValues();
		other.put("account", "zhangsan");
		db.insert(DataType.USER, other);
		ContentValues interrupted = new ContentValues();
		interrupted.put("exam_id", "E100");
		db.insert(DataType.EXAM_INTERRUPT, interrupted);
		File cached = new File(Utils.getDiskCacheDir(app), "missions.json");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());

		LoginActivity screen = login("lisi", "654321");
		waitFor("screen closes", screen::isFinishing);
		// Nine columns in order; the 1 in is_auto_login is what the next plain start relies on to
		// sign in by itself.
		assertEquals("lisi|654321|1|李四|销售顾问|示例经销店|1|P002|1|", storedUser());
		Cursor interrupts = db.queryAll(DataType.EXAM_INTERRUPT);
		assertEquals(0, interrupts.getCount());
		interrupts.close();
		assertFalse(cached.exists());

		// Built without the logout extra, the screen signs in with the stored account and closes,
		// making the second login post.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("auto-login closes the screen", again::isFinishing);
		assertEquals(2, logins());
	}

	@Test
	public void loginRefusals() {
		// Empty fields are refused on the device with a toast, and nothing is sent, so the count
		// stays 0.
		login("", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login("zhangsan", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, logins());

		// A wrong password gives the failure toast and closes the progress dialog.
		login("zhangsan", "wrong");
		waitForToast("登录失败\n用户名/密码错误");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// An account the server accepts but that is not a student is refused: the screen stays
		// open and no user row is stored.
		LoginActivity screen = login("wangwu", "admin888");
		waitForToast("该账号不支持。本应用只允许学员账号登陆。");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
		assertNull(storedUser());

		// no roles at all: one more login, then the same refusal
		ShadowToast.reset();
		long before = logins();
		login("zhaoliu", "111111");
		waitForToast("该账号不支持。本应用只允许学员账号登陆。");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before + 2, logins());

		// SERVER_URL is static and used by the whole client; moving it under a failing path turns
		// the login into a network error.
		ServerRestClient.SERVER_URL = portal.url() + "/gone";
		login("zhangsan", "123456");
		waitForToast("网络错误，请稍后再试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void moduleLoginStoresUser() {
		// Logs in through the LoginManager module of the started React host; the test polls
		// because the row is stored asynchronously.
		startApp().call("LoginManager", "login", "zhangsan", "123456");
		waitFor("stored user", () -> storedUser() != null);
		assertEquals("zhangsan|123456|1|张三|售后服务部|示例汽车销售公司|0|P001|1|", storedUser());
	}

	@Test
	public void studentWithoutPersonIdLogsIn() {
		LoginActivity screen = login("sunqi", "222222");
		waitFor("screen closes", screen::isFinishing);
		assertEquals("sunqi|222222|1|孙七|售后服务部|示例汽车销售公司|0|null|1|", storedUser());
	}

	@Test
	public void expiredSessionOpensLoginFromLogout() throws Exception {
		LoginActivity first = login("zhangsan", "123456");
		waitFor("login", first::isFinishing);
		// Dropping the cookies drops the session, so the next REST call is answered as logged out.
		ServerRestClient.myCookieStore.clear();
		boolean[] answered = {false};
		ServerRestClient.getMissions(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				answered[0] = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				answered[0] = true;
			}
		});
		// The expired session shows a timeout toast and opens the login form with the stored
		// account filled in.
		waitForToast("登录超时，请重新登录");
		LoginActivity screen = startedActivity(LoginActivity.class);
		assertEquals("zhangsan", ((EditText) screen.findViewById(R.id.usernameText)).getText().toString());
		// Waits, then drains the looper to show that no extra login post was made, that the
		// original handler got no answer, and that the form stays open.
		Thread.sleep(300);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logins());
		assertFalse(answered[0] || screen.isFinishing());
	}

	@Test
	public void changePasswordChecksFieldsThenChangesForStoredUser() {
		LoginActivity first = login("zhangsan", "123456");
		waitFor("login", first::isFinishing);
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		// Each case is old, new, confirm and the expected toast. The first five are refused on the
		// device. The sixth is sent and rejected for a wrong old password, and only the seventh
		// succeeds, hence exactly two password requests.
		String[][] cases = {{"", "abcdef", "abcdef", "请输入旧密码"}, {"123456", "", "abcdef", "请输入新密码"},
				{"123456", "abcdef", "", "请输入新密码"}, {"123456", "123456", "123456", "新旧密码相同"},
				{"123456", "abcdef", "abcdeg", "两次输入的密码不相同"}, {"654321", "abcdef", "abcdef", "原密码错误"},
				{"123456", "abcdef", "abcdef", "密码修改成功"}};
		for (int i = 0; i < cases.length; i++) {
			type(screen, R.id.edittext_password_old, cases[i][0]);
			type(screen, R.id.edittext_password_new, cases[i][1]);
			type(screen, R.id.edittext_password_confirm, cases[i][2]);
			screen.findViewById(R.id.button_ok).performClick();
			waitForToast(cases[i][3]);
			if (i >= 5) { // sent: wait for the request's end, where the screen closes on success
				waitFor("request ends", () -> !ShadowDialog.getLatestDialog().isShowing());
			}
			// The case's toast text labels a failed assertion; the screen should finish only on
			// the last case.
			assertEquals(cases[i][3], i == 6, screen.isFinishing());
		}
		assertEquals(2, portal.log().stream()
				.filter(r -> r.startsWith("POST /service/rest/us.User/P001/updateUserPassword")).count());

		// Login with the new password now succeeds.
		LoginActivity again = login("zhangsan", "abcdef");
		waitFor("login with the new password", again::isFinishing);
	}
}
