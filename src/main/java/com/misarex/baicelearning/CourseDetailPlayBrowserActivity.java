/*
 * Shows one course schedule in a WebView, either from a locally unzipped package or from its
 * online address, and reports how long the learner stayed on it. onCreate reads the Schedule from
 * the intent and sets orientation and window flags before super.onCreate. initViews then wires the
 * views, WebView settings and cookies, and a REFRESH_VIEW message runs loadPage through the
 * Handler. onResume starts a study interval and loads the page again. onPause and the back view
 * call uploadStudyProgress, which sends the interval and zeroes startTime so that the same
 * interval is sent only once.
 */
package com.misarex.baicelearning;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.download.utils.StorageUtils;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;
import com.misarex.baicelearning.view.VideoEnabledWebChromeClient;
import com.misarex.baicelearning.view.VideoEnabledWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailPlayBrowserActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Intent extra key under which callers put the Parcelable Schedule that onCreate reads.
	 */
	public static String INTENT_KEY_SCHEDULE = "schedule";

	private VideoEnabledWebView mWebViewDetail;
	private TextView mTextViewBack;
	private ProgressDialog mProgressDialog;

	/**
	 * Message codes for myHandler; SHOW_PROGRESS_DIALOG expects msg.obj to hold the dialog text as
	 * a String.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	

	/**
	 * The schedule's landscape flag, state, file URL, online URL and ID drive the layout, the page
	 * source and the uploaded progress.
	 */
	private Schedule schedule;
	private VideoEnabledWebChromeClient webChromeClient;
	/**
	 * Start of the current study interval in milliseconds; 0 means it was already uploaded, and
	 * uploadStudyProgress does nothing until onResume sets it again.
	 */
	private long startTime = System.currentTimeMillis();
	private long endTime = System.currentTimeMillis();
	/**
	 * Once true, later loadPage calls reuse the extracted folder instead of unzipping again.
	 */
	private boolean unzipCompleted = false;

	/**
	 * Each case catches its own exceptions, so a failed load or dialog change only prints a stack
	 * trace.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					loadPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				// Any earlier dialog is dismissed and dropped first, so at most one is on screen;
				// the new one spins with no bar and the user cannot cancel it.
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
						mProgressDialog = new ProgressDialog(CourseDetailPlayBrowserActivity.this);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage((String)msg.obj);
						mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		}

	};

	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If reading the extra throws, schedule stays null.
		try {
			schedule = getIntent().getParcelableExtra(
					INTENT_KEY_SCHEDULE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// requestWindowFeature must be called before content is added, so orientation and window
		// flags are set ahead of super.onCreate and setContentView.
		if (schedule.isLandscape()) {
			// for full screen display
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.online_course_web_browser_activity);
		initViews();
		// The back view is pinned to the right edge in landscape and to the left edge in portrait.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextViewBack
				.getLayoutParams();

		if (schedule.isLandscape()) {
			// place at right
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		mTextViewBack.setLayoutParams(params);
		myHandler.sendEmptyMessage(REFRESH_VIEW);

	}

	@Override
	protected void onResume() {
		System.out.println("dream--->GoldJinYuActivity onResmue");
		super.onResume();
		// Each resume starts a new study interval and restarts cookie syncing; loadPage runs
		// again, so returning to the screen reloads the course.
		startTime = System.currentTimeMillis();
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		if (mWebViewDetail != null) {
			mWebViewDetail.resumeTimers();
			loadPage();
		}
	}

	@Override
	protected void onPause() {
		// Uploading first closes the interval begun in onResume; pauseTimers then pauses
		// JavaScript timers for every WebView in the process, not just this one.
		super.onPause();
		uploadStudyProgress();
		mWebViewDetail.stopLoading();
		mWebViewDetail.pauseTimers();
		mWebViewDetail.reload();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {

		// The WebView is destroyed before super.onDestroy; onPause has already paused its timers.
		mWebViewDetail.destroy();
		super.onDestroy();
	}

	
	/**
	 * Must run after setContentView, since every view is looked up from the inflated layout.
	 */
	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mWebViewDetail = (VideoEnabledWebView) findViewById(R.id.webview_live_course_detail);

		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		mTextViewBack.setOnClickListener(this);

		TextView shareButton = (TextView) findViewById(R.id.textview_share);
		// Shares a screenshot of the window's root view, using the app icon and name for the
		// notification.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				OnekeyShare oks = new OnekeyShare();
				// 通知栏标题
				oks.setNotification(R.drawable.ic_launcher,
						getString(R.string.app_name));
				// 标题
				oks.setTitle("示例移动课堂分享");
				// 文本
				oks.setText("游戏截图");
				// 截图
				oks.setViewToShare(getWindow().getDecorView()
						.getRootView());
				oks.show(CourseDetailPlayBrowserActivity.this);
			}
		});
		
		WebSettings settings = mWebViewDetail.getSettings();
	    settings.setSaveFormData(true);
	    settings.setDomStorageEnabled(true);
	    settings.setLoadWithOverviewMode(true);
	    settings.setUseWideViewPort(true);
	    // This fixed user agent replaces the WebView default for every request from this view.
	    settings.setUserAgentString("Android;baicelearning1.0");
	    
	    mWebViewDetail.getSettings().setJavaScriptEnabled(true);
		mWebViewDetail.getSettings().setBuiltInZoomControls(false); 
		
		// copy the session cookies of the server domain into the WebView
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		List<Cookie> cookies = ServerRestClient.myCookieStore.getCookies();
		Cookie eachCookie;
		// Only cookies whose domain exactly equals ServerRestClient.getDomain() are copied, as
		// bare name=value pairs with no path or expiry; for example, cookie JSESSIONID with value
		// abc becomes "JSESSIONID=abc".
		for (int i = 0; i < cookies.size(); i++) {
			eachCookie = cookies.get(i);
			if (ServerRestClient.getDomain().equals(eachCookie.getDomain())) {
				String cookieString = eachCookie.getName() + "="
						+ eachCookie.getValue();
				cookieManager.setCookie(ServerRestClient.getDomain(),
						cookieString);
			}
		}
		CookieSyncManager.getInstance().sync();
		// Initialize the VideoEnabledWebChromeClient and set event handlers
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, mWebViewDetail)
		{
		    @Override
		    public void onProgressChanged(WebView view, int progress)
		    {
		    }
		};
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		{
		    @Override
		    public void toggledFullscreen(boolean fullscreen)
		    {
		        // Restore the window flags when leaving full screen
		        if (!fullscreen)
		        {
		            WindowManager.LayoutParams attrs = getWindow().getAttributes();
		            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		            
		            
		            getWindow().setAttributes(attrs);
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		            }
		        }
		    }
		});
		
	     mWebViewDetail.setWebViewClient(new MyWebviewClient());
	     mWebViewDetail.setWebChromeClient(webChromeClient);
	     
				
	}
	
	@Override
	public void onBackPressed()
	{
	    // If the chrome client's onBackPressed returns false, back steps through WebView history,
	    // and the activity closes only when there is no history left.
	    if (!webChromeClient.onBackPressed())
	    {
	        if (mWebViewDetail.canGoBack())
	        {
	            mWebViewDetail.goBack();
	        }
	        else
	        {
	            // Standard back button implementation (for example this could close the app)
	            super.onBackPressed();
	        }
	    }
	}
	
	/**
	 * Writes page lifecycle and error events to standard output.
	 */
	private class MyWebviewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("onPageStarted ");
			System.out.println("url:=" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			System.out.println("***page finished");
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			System.out.println("onLoadResource url=" + url);

		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			System.out.println("onReceivedError errorCode=" + errorCode
					+ "description-->" + description + "failingUrl-->"
					+ failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// The default handling cancels the request, so an auth challenge is only logged.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			System.out.println("onReceivedHttpAuthRequest host=" + host
					+ " realm=" + realm);
		}

	}
	
	
	

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.textview_back:
				// Uploading here zeroes startTime, so the onPause that follows finish sends
				// nothing more.
				uploadStudyProgress();
				finish();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the interval as JSON with formatted start and end dates, the schedule ID and the
	 * person ID. If a put throws, the request still goes out with whichever fields were added.
	 */
	private void uploadStudyProgress() {
		if (startTime != 0) {
			endTime = System.currentTimeMillis();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("startDate", Utils.getDateFormat2(startTime));
				jsonObject.put("endDate", Utils.getDateFormat2(endTime));
				jsonObject.put("scheduleId", schedule.getScheduleID());
				jsonObject.put("personId", MyApplication.personId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Zeroed before the request is sent, so a second call before the next onResume
				// skips the upload; for example, tapping back and then onPause uploads once.
				startTime = 0;
				ServerRestClient.uploadStudyProgress(jsonObject,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] response) {
								String responseStr = Utils
										.getResponseString(response);
								Utils.logDebug("***upload study progress success="
										+ responseStr);
							}

							@Override
							public void onStart() {
								super.onStart();
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

							// A failed upload is only printed and never retried, because startTime
							// is already 0.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								error.printStackTrace();
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * For state 3 with an SD card present, the downloaded package is unzipped once and its
	 * index.html is opened from disk; in all other cases, or if unzipping fails, the online URL is
	 * used. Either way, gspid=personId is added as a query parameter.
	 */
	public void loadPage() {
		if (schedule != null) {
			String pageUrl = null;
			String pid = "gspid=" + MyApplication.personId;
			if (StorageUtils.isSDCardPresent() && schedule.getState() == 3) {
				// local
				try {
					String resource_path = Utils
							.getDiskOfflineCacheDir(CourseDetailPlayBrowserActivity.this)
							.toString() + "/offline/medias/";
					String unzip_path = Utils
							.getDiskOfflineCacheDir(CourseDetailPlayBrowserActivity.this).toString()
							+ "/Archive/";
					// The archive name is the last path segment of the file URL; for example,
					// .../pkg/course1.zip gives course1.zip, which names both the zip under
					// offline/medias and its folder under Archive.
					String scheduleName = new File(
							new URL(schedule.getFileUrl())
									.getFile()).getName();
					if (!unzipCompleted) {
						// A result of -1 leaves unzipCompleted false, so this call falls back to
						// the online URL and the next call tries the unzip again.
						if (Utils.unZip(resource_path + scheduleName, unzip_path
								+ scheduleName + "/") != -1) {
							unzipCompleted = true;
						}
					}

					if (unzipCompleted) {
						pageUrl = "file:///"
								+ unzip_path 
								+ scheduleName + "/" + "index.html?"+ pid ;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A malformed file URL ends the call without loading any page.
					return;
				}
				
			}
			
			if (pageUrl == null) {
				pageUrl = schedule.getOnlineUrl();
				if (pageUrl.contains("?")) {
					pageUrl = pageUrl + "&" + pid;
				} else {
					pageUrl = pageUrl + "?" + pid;
				}
			} 
			
			mWebViewDetail.loadUrl(pageUrl);
		}
	}
}
