package com.misarex.baicelearning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.misarex.baicelearning.net.ServerRestClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExamTest extends PortalTestBase {

	private ReactInstanceManager login() {
		ReactInstanceManager host = startApp();
		host.call("LoginManager", "login", "zhangsan", "123456");
		waitFor("session", () -> ServerRestClient.myCookieStore != null && ServerRestClient.myCookieStore.getCookies().size() > 0);
		return host;
	}

	private AlertDialog dialog(String message) {
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void probe() {
		ReactInstanceManager host = login();
		host.call("ExamManager", "gotoExam", "E100", 30);
		dialog("本次考试需要30分钟，中途不能退出，请做好准备。").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRequest("GET /service/rest/sgmels.ExamPaper/P1001/retrieve");
		waitFor("start", () -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		OnlineExamDetailActivity a = startedActivity(OnlineExamDetailActivity.class);
		ViewPager pager = a.findViewById(R.id.viewpage_exam);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE children=" + pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			System.out.println("PROBE " + ((TextView) pager.getChildAt(i).findViewById(R.id.textview_item_exam_number)).getText());
		}
	}
}
