/*
 * Keeps the server session alive while the app is in use. A Timer runs HeartbeatTimerTask every
 * ten minutes, and each run posts to the keepSession endpoint only when the app is in the
 * foreground. The static flags record whether the service exists and whether the last tick found
 * the app in the background; both are reset on create and destroy. Requests use a SyncHttpClient
 * on the timer thread and share ServerRestClient's cookie store, so the session cookie goes out
 * with each heartbeat.
 */
package com.misarex.baicelearning;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.LOG;
import org.apache.http.Header;

public class HeartbeatService extends Service {

	public static final int HEARTBEAT_INTERVAL = 10 * 60 * 1000;//10分钟

	/**
	 * Set true in onCreate and false in onDestroy; isApplicationInBackground is also updated on
	 * every timer tick.
	 */
	public static boolean isHeartbeatServiceRunning = false;
	public static boolean isApplicationInBackground = false;

	private Timer heartbeatTimer;
	private HeartbeatTimerTask heartbeatTimerTask;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Utils.logDebug("****heartbeat service --->onCreate");
		isHeartbeatServiceRunning = true;
		isApplicationInBackground = false;
		try {
			//心跳包
			heartbeatTimerTask = new HeartbeatTimerTask(this);
			heartbeatTimer = new Timer();
			// The interval is both the first delay and the period, so the first beat comes ten
			// minutes after onCreate, not at once.
			heartbeatTimer.schedule(heartbeatTimerTask, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (heartbeatTimer != null) {
				// Cancelling the Timer stops future ticks; a tick that is already running still
				// completes its request.
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}

			isHeartbeatServiceRunning = false;
			isApplicationInBackground = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.logDebug("****heartbeat service --->onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}


	public class HeartbeatTimerTask extends TimerTask {

		private Context context;

		public HeartbeatTimerTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {

			try {
				// In the background, no request is sent and only the flag is recorded, so there is
				// no session traffic while the app is not in use.
				boolean isBackground = Utils.isApplicationBroughtToBackground(context);
				if (!isBackground) {
					Utils.logDebug("****heartbeat service --->beat");
					HeartbeatService.this.keepConnect();// 进行心跳包
					isApplicationInBackground = false;
				} else {
					isApplicationInBackground = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private void keepConnect() {

		// A new synchronous client is made for each beat; its callbacks run on the timer thread
		// before post returns.
		SyncHttpClient syncClient = new SyncHttpClient();
		// Creates the shared cookie store if it does not exist yet, so the heartbeat sends the
		// same cookies as ServerRestClient's requests.
		if (ServerRestClient.myCookieStore == null)
			ServerRestClient.myCookieStore = new PersistentCookieStore(MyApplication.mContext);
		syncClient.setCookieStore(ServerRestClient.myCookieStore);
		syncClient.setUserAgent("Android;baicelearning1.0");
		// The request has no parameters, and the response is only logged.
		syncClient.post(ServerRestClient.getAbsoluteUrl("/interface/keepSession.jsp"), null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String response = Utils.getResponseString(responseBody);
				Utils.logDebug("***login success=" + response);
				LOG.e("=========onSuccess", "==========心跳包");

			}

			@Override
			public void onStart() {
				super.onStart();
				LOG.e("=========onStart", "==========心跳包");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				LOG.e("=========onFinish", "==========心跳包");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				e.printStackTrace();
				LOG.e("=========onFailure", "==========心跳包");

			}
		});
	}

	/**
	 * Posts the saved account and password to the Spring Security login endpoint using the shared
	 * cookie store; it returns early when there is no saved user, account or password.
	 */
	public void Login() {
		User user = Utils.getMyUser(this);
		if (user == null || user.getAccount() == null || user.getPassword() == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("j_username", user.getAccount());
		params.put("j_password", user.getPassword());
		SyncHttpClient syncClient = new SyncHttpClient();
		syncClient.setCookieStore(ServerRestClient.myCookieStore);
		syncClient.setUserAgent("Android;baicelearning1.0");
		syncClient.post(ServerRestClient.getAbsoluteUrl("/j_spring_security_check"), params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String response = Utils.getResponseString(responseBody);
				Utils.logDebug("***login success=" + response);

			}

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onFinish() {
				super.onFinish();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				e.printStackTrace();

			}
		});
	}
}
