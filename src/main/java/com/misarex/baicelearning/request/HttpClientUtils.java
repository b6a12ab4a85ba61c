/*
 * Each get call builds a new AsyncHttpClient and points it at the cookie store held in
 * ServerRestClient.myCookieStore, creating that store if it is absent. It sets the user agent and
 * a 20-second timeout, then forwards both success and failure to the callback, always with a null
 * save path and the matching success flag.
 */
package com.misarex.baicelearning.request;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.misarex.baicelearning.MyApplication;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.apache.http.Header;

/**
 * 对完整地址发 GET 请求，带登录后的会话 cookie。结果在主线程交给 HttpAsyncTaskInterface：
 * 响应内容（没有时为空串）无论成败都放在 responseText 中。
 */
public class HttpClientUtils {

	public void get(Context context, final Integer tag, String url, RequestParams params,
			final HttpAsyncTaskInterface callback) {
		// A new client per call, so timeout and agent settings are set fresh for every request and
		// not shared with other clients.
		AsyncHttpClient client = new AsyncHttpClient();
		// 与 ServerRestClient 共用同一个 cookie 仓库，才能带上登录会话
		if (ServerRestClient.myCookieStore == null) {
			// Built on the application context, not the passed one, so the shared store does not
			// hold on to an Activity.
			ServerRestClient.myCookieStore = new PersistentCookieStore(MyApplication.mContext);
		}
		client.setCookieStore(ServerRestClient.myCookieStore);
		// The agent string is "Android;" followed by the value ServerRestClient uses.
		client.setUserAgent("Android;" + ServerRestClient.USER_AGENT);
		client.setTimeout(20 * 1000);
		Utils.logDebug("***request url=" + url);
		client.get(context, url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The tag passes through unchanged, so one callback serving several requests can
				// tell them apart.
				callback.requestComplete(tag, statusCode, null, Utils.getResponseString(responseBody), true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure still delivers whatever body arrived, so callers can read error text
				// from the server.
				callback.requestComplete(tag, statusCode, null, Utils.getResponseString(responseBody), false);
			}
		});
	}
}
