/*
 * Builds the requests the app sends to its learning and community server and hands each to the
 * loopj async HTTP client, whose callbacks deliver the result to the caller's handler. Endpoint
 * methods assemble a relative path and query string, then call get or one of the two post
 * overloads, which prefix SERVER_URL through getAbsoluteUrl. Those three share one lazily created
 * cookie store in myCookieStore, so the session cookie set by login goes out with later calls;
 * getServerDomain and downloadFileWithRawUrl use bare clients with neither the store nor the base
 * URL. Only get inspects a successful body for the not-logged-in error, and when it finds it, it
 * opens LoginActivity instead of calling the caller's onSuccess. Several methods return without
 * sending anything on empty or unencodable input, and the caller's handler then gets no callback
 * at all.
 */
package com.misarex.baicelearning.net;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.misarex.baicelearning.ConfigureSetting;
import com.misarex.baicelearning.LoginActivity;
import com.misarex.baicelearning.MyApplication;
import com.misarex.baicelearning.model.Category;
import com.misarex.baicelearning.model.CommunityMessage;
import com.misarex.baicelearning.utils.SharedPreferencesSettings;
import com.misarex.baicelearning.utils.UploadPhotoUtil;
import com.misarex.baicelearning.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dev123.commons.ServiceProvider;
import net.dev123.mblog.FeaturePatternUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRestClient {
	/**
	 * Base address used when nothing else is configured; getAbsoluteUrl also falls back to it when
	 * the stored preference is missing.
	 */
	public static final String SERVER_URL_DEFAULT = "https://portal.example";
	/**
	 * Built from the default base rather than from SERVER_URL, so it keeps pointing at the default
	 * host even after SERVER_URL is changed.
	 */
	public static final String SERVER_URL_DOMAIN = SERVER_URL_DEFAULT
			+ "/app/server.jsp";
	public static String HELP_URL = SERVER_URL_DEFAULT;
	/**
	 * Mutable base put in front of every relative path by getAbsoluteUrl; it starts at the default
	 * and is reloaded from preferences only when it has become null or empty.
	 */
	public static String SERVER_URL = SERVER_URL_DEFAULT;
	/**
	 * Sent as "Android;baicelearning1.0" by each client built here, and also passed as the app
	 * parameter in registerDevice.
	 */
	public static final String USER_AGENT = "baicelearning1.0";
	/**
	 * Shared by every get and post call, and created on the first of them because it needs
	 * MyApplication.mContext; loopj keeps these cookies in shared preferences, so a login survives
	 * app restarts.
	 */
	public static PersistentCookieStore myCookieStore = null;

	/**
	 * Host part of the current base, for example "portal.example" for the default value.
	 */
	public static String getDomain() {
		return Uri.parse(SERVER_URL).getHost();
	}

	/**
	 * Uses the fixed absolute SERVER_URL_DOMAIN with no cookie store and no timeout set here, so
	 * the library's default timeout applies and no session cookie is sent.
	 */
	public static void getServerDomain(AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent("Android;" + USER_AGENT);
		client.get(SERVER_URL_DOMAIN, params, responseHandler);
		Utils.logDebug("***request url=" + SERVER_URL_DOMAIN);
	}

	/*
	 * Login
	 */
	public static void login(String user, String password,
			AsyncHttpResponseHandler responseHandler) {
		// Credentials go as form fields through post, which skips get's session check; any session
		// cookie in the response is stored in myCookieStore and replayed by later get and post
		// calls.
		RequestParams params = new RequestParams();
		params.put("j_username", user);
		params.put("j_password", password);
		post("/j_spring_security_check", params, responseHandler);
	}

	/**
	 * Depends on the cookie from login; if the session has lapsed, get's not-logged-in check takes
	 * over and the caller's onSuccess is not called.
	 */
	public static void getUserInfo(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/user.jsp", null, responseHandler);
	}

	/*
	 * logout
	 */
	public static void logout(AsyncHttpResponseHandler responseHandler) {
		get("/logout", null, responseHandler);
	}

	/**
	 * personId is put into the path without encoding, and the two passwords travel in a JSON body.
	 */
	public static void changePassword(String personId, String oldPwd,
			String newPwd, AsyncHttpResponseHandler responseHandler)
			throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("oldPwd", oldPwd);
		jsonObject.put("newPwd", newPwd);
		// No charset is given, so the entity uses the HTTP library's default charset, whereas the
		// exam and survey submits below name UTF-8 explicitly.
		StringEntity stringEntity = new StringEntity(jsonObject.toString());
		post("/service/rest/us.User/" + personId + "/updateUserPassword",
				stringEntity, "application/json", responseHandler);
	}

	/*
	 * 获取公告列表
	 */
	public static void getNewsNotices(int page,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/bulletins.jsp?start="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE * page + "&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE, null, responseHandler);
	}

	/*
	 * get news notice detail
	 */
	public static void getNewsNotice(String bulletId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/bulletin.jsp?entityId=" + bulletId, null, responseHandler);
	}

	/*
	 * set the news notice to read
	 */
	public static void setNewsNoticeRead(String noticeId,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/dm.Action/pm.Bulletin@sign/invoke?entityId="
				+ noticeId, null, responseHandler);
	}

	/*
	 * get live courses
	 */
	public static void getLiveCourses(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/vcts.jsp", null, responseHandler);
	}

	/*
	 * download file like image,video
	 */
	public static void downloadFile(String url,
			BinaryHttpResponseHandler responseHandler) {
		get(url, null, responseHandler);
	}

	/**
	 * Takes a complete URL: no base is prefixed, no cookies are attached and no session check
	 * runs. downloadFile, by contrast, goes through get and so needs a path relative to
	 * SERVER_URL.
	 */
	public static void downloadFileWithRawUrl(String url,
			AsyncHttpResponseHandler responseHandler) {
		Utils.logDebug("***request url=" + url);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent("Android;" + USER_AGENT);
		client.get(url, null, responseHandler);
	}

	/*
	 * Get OnlineCourses
	 */
	public static void getOnlineCourses(String type, String category,
			String mode, String searchString, int page,
			AsyncHttpResponseHandler responseHandler) {
		// Fixed, so the request always goes to /app/api/programs.jsp.
		String apiName = "programs";

		// Starts empty; each filter appends "&name=value" only when its value is non-null,
		// non-empty and not "All" in any case. For example, type "Video", category "all", mode
		// null and search "a b" on page 1 give
		// "?mobile=true&type=Video&search=a+b&start=N&limit=N", where N is NUM_ITEM_PER_PAGE.
		String urlCondition = "";
		if (type != null && !"".equals(type) && !"All".equalsIgnoreCase(type)) {
			// type, category and mode are appended raw; only the search text is URL-encoded.
			urlCondition += "&type=" + type;
		}
		if (category != null && !"".equals(category)
				&& !"All".equalsIgnoreCase(category)) {
			urlCondition += "&category=" + category;
		}
		if (mode != null && !"".equals(mode) && !"All".equalsIgnoreCase(mode)) {
			urlCondition += "&mode=" + mode;
		}

		if (searchString != null && !"".equals(searchString)) {
			try {
				urlCondition += "&search="
						+ URLEncoder.encode(searchString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure the search term is dropped, but the request is still sent
				// without it.
				e.printStackTrace();
			}
		}
		get("/app/api/" + apiName + ".jsp?mobile=true" + urlCondition
				+ "&start=" + ConfigureSetting.NUM_ITEM_PER_PAGE * page
				+ "&limit=" + ConfigureSetting.NUM_ITEM_PER_PAGE, null,
				responseHandler);
	}

	public static void getOnlineCourse(String courseID,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/getProgram.jsp?programId=" + courseID, null,
				responseHandler);
	}

	/**
	 * Lists the items under programID, sorted ascending by properties.order.
	 */
	public static void getWebSchedule(String programID,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/coursewares.jsp?parentId=" + programID
				+ "&sort=properties.order&dir=asc", null, responseHandler);
	}

	public static void getSoundSchedule(String programID,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/voices.jsp?parentId=" + programID
				+ "&sort=properties.order&dir=asc", null, responseHandler);
	}

	/*
	 * get online courses state
	 */
	public static void getCourseState(String mode, int page,
			AsyncHttpResponseHandler responseHandler) {

		// Applies the same skip rule for mode as getOnlineCourses: null, empty and "All" add
		// nothing.
		String urlCondition = "";
		if (mode != null && !"".equals(mode) && !"All".equalsIgnoreCase(mode)) {
			urlCondition += "&mode=" + mode;
		}
		get("/app/api/tasks.jsp?mobile=true" + urlCondition + "&start="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE * page + "&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE, null, responseHandler);
	}

	public static void getExamResult(int page,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/examresults.jsp", null, responseHandler);
		Log.e("获取考试成绩列表", "==========/app/api/examresults.jsp?start="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE * page + "&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE);
	}

	/**
	 * The single-argument encode uses the platform default charset, where the other methods here
	 * name UTF-8; for example, a space in the timestamp becomes "+". The two notice methods below
	 * encode their timestamps the same way.
	 */
	public static void getLiveCourseNotice(String timestamp,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/dm.Action/lms.Program@lastVideo/invoke?timestamp="
				+ URLEncoder.encode(timestamp), null, responseHandler);
	}

	public static void getOnlineCourseNotice(String timestamp,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/dm.Action/lms.Program@lastMobile/invoke?mobile=true&timestamp="
				+ URLEncoder.encode(timestamp), null, responseHandler);
	}

	public static void getNewsRecommendNotice(String timestamp,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/dm.Action/lms.Program@lastRecommends/invoke?mobile=true&timestamp="
				+ URLEncoder.encode(timestamp), null, responseHandler);
	}

	/**
	 * Sends no parameters; the server decides the count from the session cookie.
	 */
	public static void getOnlineExamNotice(
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/sgmels.Examination/collection/getUndoExamCounts",
				null, responseHandler);
	}

	public static void getNewsNoticeNotice(
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/dm.Action/pm.Bulletin@noSignCount/invoke", null,
				responseHandler);
	}

	/**
	 * The installed versionName is sent unencoded, so the server receives it exactly as the
	 * package declares it.
	 */
	public static void getServerAppVersion(
			AsyncHttpResponseHandler responseHandler) {
		PackageManager manager;
		PackageInfo info = null;
		try {
			manager = MyApplication.mContext.getPackageManager();
			info = manager.getPackageInfo(MyApplication.mContext
					.getPackageName(), 0);
			String version = info.versionName;

			get("/app/version.jsp?version=" + version, null, responseHandler);

		} catch (PackageManager.NameNotFoundException e) {
			// Without package info no request is made, and responseHandler gets no callback.
			e.printStackTrace();
		}
	}

	public static void getOnlineExam(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myExamination.jsp?status=Open", null,
				responseHandler);
	}

	/*
	 * get exam paper id
	 */
	public static void getExamPaperId(String examId,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/sgmels.ExamPaper/collection/getTestingExamPaper?examId="
				+ examId, null, responseHandler);
	}

	/*
	 * get Exam paper information
	 */
	public static void getExamPaper(String paperId,
			AsyncHttpResponseHandler responseHandler) {
		get("/service/rest/sgmels.ExamPaper/" + paperId + "/retrieve", null,
				responseHandler);
	}

	/*
	 * submit single answer
	 */
	public static void submitExamAnswer(String paperId,
			JSONObject jsonObjectAnswer, AsyncHttpResponseHandler responseHandler)
			throws JSONException, UnsupportedEncodingException {
		// Starts as an empty body, so a null answer still posts, just with nothing in it;
		// otherwise the JSON is sent as UTF-8.
		StringEntity stringEntity = new StringEntity("");
		if (jsonObjectAnswer != null)
			stringEntity = new StringEntity(jsonObjectAnswer.toString(), "UTF-8");
		Utils.logDebug("***submit answer=" + jsonObjectAnswer);
		post("/service/rest/sgmels.ExamPaper/" + paperId + "/submitExamAnswer",
				stringEntity, "application/json", responseHandler);
	}

	/*
	 * submit whole exam paper
	 */
	public static void submitExamPaper(String paperId,
			JSONObject jsonObjectAnswer, AsyncHttpResponseHandler responseHandler)
			throws JSONException, UnsupportedEncodingException {
		// Same null handling as submitExamAnswer, posted to the submitExamPaper action of the same
		// paper.
		StringEntity stringEntity = new StringEntity("");
		if (jsonObjectAnswer != null)
			stringEntity = new StringEntity(jsonObjectAnswer.toString(), "UTF-8");
		Utils.logDebug("***submit paper=" + jsonObjectAnswer);
		post("/service/rest/sgmels.ExamPaper/" + paperId + "/submitExamPaper",
				stringEntity, "application/json", responseHandler);
	}

	/*
	 * add a online course
	 */
	public static void addCourse(JSONObject jsonObjectCourse,
			AsyncHttpResponseHandler responseHandler) throws JSONException,
			UnsupportedEncodingException {
		Utils.logDebug("***add course=" + jsonObjectCourse);
		// A null course posts an empty body; a non-null one uses the library's default charset, as
		// in changePassword.
		StringEntity stringEntity = new StringEntity("");
		if (jsonObjectCourse != null)
			stringEntity = new StringEntity(jsonObjectCourse.toString());
		post("/service/rest/dm.Action/lms.Program@selectProgram/invoke",
				stringEntity, "application/json", responseHandler);
	}

	/*
	 * upload study progress
	 */
	public static void uploadStudyProgress(JSONObject jsonObjectStudyProgress,
			AsyncHttpResponseHandler responseHandler) throws JSONException,
			UnsupportedEncodingException {
		// getString throws JSONException for a missing key, and that exception reaches the caller
		// before any request is sent.
		Utils.logDebug("***upload study porgress="
				+ jsonObjectStudyProgress.toString());

		// The two dates are percent-encoded with Uri.encode (a space becomes %20), while
		// scheduleId and personId are appended as they are.
		String startDate = Uri.encode(jsonObjectStudyProgress
				.getString("startDate"));
		String endDate = Uri.encode(jsonObjectStudyProgress
				.getString("endDate"));
		String scheduleId = jsonObjectStudyProgress.getString("scheduleId");
		String personId = jsonObjectStudyProgress.getString("personId");
		get("/app/api/addLog.jsp?startDate=" + startDate + "&endDate="
				+ endDate + "&scheduleId=" + scheduleId + "&personId="
				+ personId, null, responseHandler);
	}

	/**
	 * The account value goes into the query without encoding.
	 */
	public static void bindWeixin(String weixinAccount,
			AsyncHttpResponseHandler responseHandler) {
		get("/user/update.jsp?weixin=" + weixinAccount, null, responseHandler);
	}

	public static void getCourseSchema(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/program-schema.jsp", null, responseHandler);
	}

	/**
	 * A request is sent only when both Utils id fields are non-empty; otherwise nothing goes out
	 * and responseHandler is never called. deviceToken is always sent empty.
	 */
	public static void registerDevice(String personId,
			AsyncHttpResponseHandler responseHandler) {
		if (Utils.baiduChannelId.length() > 0 && Utils.baiduUserId.length() > 0) {
			get("/interface/sgm/registerDevices.jsp?personId=" + personId
					+ "&deviceType=3&app=" + USER_AGENT + "&channelId="
					+ Utils.baiduChannelId + "&userId=" + Utils.baiduUserId
					+ "&deviceToken=", null, responseHandler);
		}
	}

	public static void getWeiUser(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/getWeiUser.jsp", null, responseHandler);
	}

	public static void getHomepage(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/homepage.jsp", null, responseHandler);
	}

	public static void getMyPlugin(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myPlug.jsp", null, responseHandler);
	}

	public static void getNotMyPlugin(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/notMyPlug.jsp", null, responseHandler);
	}

	public static void getPluginDetail(String pluginId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/plug.jsp?plugId=" + pluginId, null, responseHandler);
	}

	public static void installPlugin(String pluginId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/installPlugin.jsp?plugId=" + pluginId, null,
				responseHandler);
	}

	public static void uninstallPlugin(String pluginId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/removePlugin.jsp?plugId=" + pluginId, null,
				responseHandler);
	}

	public static void getUserLevel(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myLevel.jsp", null, responseHandler);
	}

	public static void getMissions(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/mission.jsp", null, responseHandler);
	}

	/**
	 * Only the fixed mobile flag is passed; there are no paging parameters.
	 */
	public static void getProgramHomepage(
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/featuredProgram.jsp?mobile=true", null,
				responseHandler);
	}

	/**
	 * Paging here is page-based: start = NUM_ITEM_PER_PAGE * page. For example, with 20 per page,
	 * page 2 asks for start=40&limit=20.
	 */
	public static void getProgramFavourite(int page,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myProgramCollect.jsp?start="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE * page + "&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE, null, responseHandler);
	}

	/**
	 * Uses the same page-to-start arithmetic as getProgramFavourite.
	 */
	public static void getProgramRecent(int page,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myTask.jsp?start=" + ConfigureSetting.NUM_ITEM_PER_PAGE
				* page + "&limit=" + ConfigureSetting.NUM_ITEM_PER_PAGE, null,
				responseHandler);
	}

	/**
	 * Locale.US makes sure the decimal separator is a dot in any device locale; one decimal place
	 * is kept, so 4f is sent as "4.0" and 3.5f as "3.5".
	 */
	public static void submitProgramRating(float rating, String programId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/sendEvaluate.jsp?programId=" + programId + "&grade="
				+ String.format(Locale.US, "%.01f", rating), null, responseHandler);
	}

	/**
	 * A single GET to the same endpoint both adds and removes; the server's state decides which
	 * happens.
	 */
	public static void toggleProgramFavourite(String programId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/addProgramCollect.jsp?programId=" + programId, null,
				responseHandler);
	}

	public static void getProgramComments(String programId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/programEvaluate.jsp?programId=" + programId, null,
				responseHandler);
	}

	/**
	 * Same endpoint as submitProgramRating, but as a POST whose content field is form-encoded,
	 * while programId stays in the query.
	 */
	public static void sendProgramComment(String content, String programId,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		post("/app/api/blog/sendEvaluate.jsp?programId=" + programId, params,
				responseHandler);
	}

	/**
	 * start is passed straight through as an offset, with a fixed limit of 100.
	 */
	public static void getNewFriendList(String searchString, int start,
			AsyncHttpResponseHandler responseHandler) {

		// A null search lists the beMyFriend results; any non-null string, even an empty one, goes
		// to findPerson.
		if (searchString != null) {
			try {
				final String encodedContent = URLEncoder.encode(searchString,
						"UTF-8");

				get("/app/api/blog/findPerson.jsp?nickName=" + encodedContent
						+ "&start=" + start + "&limit=100", null,
						responseHandler);
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, nothing is sent.
				e.printStackTrace();
			}
		} else {
			get("/app/api/blog/beMyFriend.jsp?start=" + start + "&limit=100",
					null, responseHandler);
		}

	}

	/**
	 * Pages by cursor rather than offset: null asks for the newest page, and passing the last seen
	 * message id asks for the page after it.
	 */
	public static void getMyCommunityMessages(String lastMessageId,
			AsyncHttpResponseHandler responseHandler) {
		String lastMessageRequest = "";
		if (lastMessageId != null) {
			lastMessageRequest = "&lastInvitationId=" + lastMessageId;
		}
		get("/app/api/blog/indexOne.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + lastMessageRequest,
				null, responseHandler);
	}

	public static void getCommunityMessages(int start, Category category,
			String searchString, AsyncHttpResponseHandler responseHandler) {
		String searchRequestString = "";
		String categoryRequestString = "";
		// A non-empty search takes precedence; the category is only used when there is no search
		// text, so the two are never combined.
		if (searchString != null && searchString.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(searchString,
						"UTF-8");
				searchRequestString = "&content=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Returns without sending, so responseHandler gets no callback.
				return;
			}
		} else if (category != null) {
			try {
				// Each category field is encoded separately; URLEncoder.encode throws
				// NullPointerException on null, so getMode, getClassify and getId must be
				// non-null.
				final String encodedMode = URLEncoder.encode(category.getMode(),
						"UTF-8");
				final String encodedClassify = URLEncoder.encode(
						category.getClassify(), "UTF-8");
				final String encodedID = URLEncoder.encode(category.getId(),
						"UTF-8");
				// For example, mode "A", id "7" and classify "B" give "&mode=A&id=7&classify=B".
				categoryRequestString = "&mode=" + encodedMode + "&id="
						+ encodedID + "&classify=" + encodedClassify;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		}
		get("/app/api/blog/invitationByCondition.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start
				+ categoryRequestString + searchRequestString, null,
				responseHandler);
	}

	public static void getTopicCommunityMessages(int start, String topic,
			AsyncHttpResponseHandler responseHandler) {
		// A null or empty topic sends nothing at all.
		if (topic != null && topic.length() > 0) {
			try {
				final String encodedContent = URLEncoder
						.encode(topic, "UTF-8");
				get("/app/api/blog/allTopic.jsp?start=" + start + "&limit="
						+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&topic="
						+ encodedContent, null, responseHandler);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public static void getCommunityCategory(
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/classify.jsp", null, responseHandler);
	}

	/**
	 * Both filters are optional and each is encoded separately; the search goes as
	 * attentionerName, and nickName comes before it in the query.
	 */
	public static void getMyFollowingList(int start, String searchString,
			String nickName, AsyncHttpResponseHandler responseHandler) {
		String searchRequestString = "";
		if (searchString != null && searchString.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(searchString,
						"UTF-8");
				searchRequestString = "&attentionerName=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Returns without sending if either value cannot be encoded.
				return;
			}
		}

		String nickNameRequestString = "";
		if (nickName != null && nickName.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(nickName,
						"UTF-8");
				nickNameRequestString = "&nickName=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		}

		get("/app/api/blog/relationByMeCondition.jsp?limit=100&start=" + start
				+ nickNameRequestString + searchRequestString, null,
				responseHandler);
	}

	/**
	 * Mirrors getMyFollowingList, but against relationToMeCondition, with the search sent as
	 * personName.
	 */
	public static void getMyFollowerList(int start, String searchString,
			String nickName, AsyncHttpResponseHandler responseHandler) {
		String searchRequestString = "";
		if (searchString != null && searchString.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(searchString,
						"UTF-8");
				searchRequestString = "&personName=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		}

		String nickNameRequestString = "";
		if (nickName != null && nickName.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(nickName,
						"UTF-8");
				nickNameRequestString = "&nickName=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		}

		get("/app/api/blog/relationToMeCondition.jsp?limit=100&start=" + start
				+ nickNameRequestString + searchRequestString, null,
				responseHandler);
	}

	public static void sendCommunityMessage(String fullContent,
			String userInputContent, ArrayList<String> imageIDList,
			AsyncHttpResponseHandler responseHandler) {

		// Mentions and topics are read only from userInputContent, while the stored content is
		// fullContent.
		RequestParams params = getMentionAndTopicRequestParams(userInputContent);
		// imageIDList must be non-null. Ids are joined with commas, so ["f1", "f2"] becomes
		// "f1,f2"; an empty list leaves out fileId.
		if (imageIDList.size() > 0) {
			String imageReqString = Joiner.on(",").join(imageIDList);
			params.put("fileId", imageReqString);
		}
		params.put("content", fullContent);

		post("/app/api/blog/addInvitation.jsp", params, responseHandler);
	}

	public static void forwardCommunityMessage(String fullContent,
			String userInputContent, String messageID,
			AsyncHttpResponseHandler responseHandler) {

		// Same mention and topic extraction as sendCommunityMessage, with the target message sent
		// as invitationId.
		RequestParams params = getMentionAndTopicRequestParams(userInputContent);
		params.put("content", fullContent);
		params.put("invitationId", messageID);

		post("/app/api/blog/addTranspondInvitation.jsp", params,
				responseHandler);
	}

	public static void commentCommunityMessage(String fullContent,
			String userInputContent, String messageID,
			AsyncHttpResponseHandler responseHandler) {

		// Same fields as a forward, but posted to addSender.jsp.
		RequestParams params = getMentionAndTopicRequestParams(userInputContent);
		params.put("content", fullContent);
		params.put("invitationId", messageID);

		post("/app/api/blog/addSender.jsp", params, responseHandler);
	}

	/**
	 * Scans the text twice and returns form params that may hold alertPersonIds and topic, each
	 * present only when at least one match is found.
	 */
	private static RequestParams getMentionAndTopicRequestParams(String content) {
		RequestParams params = new RequestParams();
		// Each match has its first character removed, so a match "xabc" contributes "abc".
		Pattern mentionPattern = FeaturePatternUtils.getMentionPattern(ServiceProvider.Sina);
		ArrayList<String> mentionArray = new ArrayList<String>();
		Matcher m = mentionPattern.matcher(content);
		while (m.find()) {
			String name = m.group().substring(1);
			mentionArray.add(name);
		}
		if (mentionArray.size() > 0) {
			String mentionReqString = Joiner.on(",").join(mentionArray);
			// The values are the matched names, joined with commas.
			params.put("alertPersonIds", mentionReqString);
		}
		// Topic matches lose their first character and their last two, so a six-character match
		// "XabcYZ" yields "abc".
		Pattern topicPattern = Utils.getTopicPattern();
		ArrayList<String> topicArray = new ArrayList<String>();
		Matcher t = topicPattern.matcher(content);
		while (t.find()) {
			String name = t.group();
			name = name.substring(1, name.length() - 2);
			topicArray.add(name);
		}
		if (topicArray.size() > 0) {
			String topicsReqString = Joiner.on(",").join(topicArray);
			params.put("topic", topicsReqString);
		}

		return params;
	}

	public static void getTopicList(int page, String searchString,
			AsyncHttpResponseHandler responseHandler) {
		// An empty search lists all topics; a non-empty one switches to the WithCondition endpoint
		// and adds the encoded topic.
		String apiName = "allTopicByString";
		String searchRequestString = "";

		if (searchString != null && searchString.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(searchString,
						"UTF-8");
				searchRequestString = "&topic=" + encodedContent;
				apiName = "allTopicByStringWithCondition";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		}
		get("/app/api/blog/" + apiName + ".jsp?limit=100&start=" + page * 100
				+ searchRequestString, null, responseHandler);
	}

	/**
	 * This and the following list methods take a raw start offset rather than a page number.
	 */
	public static void getMyFavouriteCommunityMessages(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/invitationByMyCollect.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start, null,
				responseHandler);
	}

	public static void getMyAtCommunityMessages(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/alertMessageWithMe.jsp?getAction=invitation&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start, null,
				responseHandler);
	}

	public static void getMyCommentAtCommunityMessages(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/alertMessageWithMe.jsp?getAction=sender&limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start, null,
				responseHandler);
	}

	public static void getMyCommentList(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/senderMessageWithMe.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start, null,
				responseHandler);
	}

	public static void getMyThumbupList(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/clickGoodMessageWithMe.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start=" + start, null,
				responseHandler);
	}

	/**
	 * Converts page into an offset, as in getProgramFavourite.
	 */
	public static void getCommunityDashboard(String nickName, int page,
			AsyncHttpResponseHandler responseHandler) {
		String nickNameRequestString = "";
		if (nickName != null && nickName.length() > 0) {
			try {
				final String encodedContent = URLEncoder.encode(nickName,
						"UTF-8");
				nickNameRequestString = "&nickName=" + encodedContent;
			} catch (UnsupportedEncodingException e) {
				// Unlike the follower lists, an encoding failure here does not return; the
				// dashboard is requested without the nickName filter.
				e.printStackTrace();
			}
		}
		get("/app/api/blog/myIndex.jsp?limit="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE + "&start="
				+ ConfigureSetting.NUM_ITEM_PER_PAGE * page
				+ nickNameRequestString, null, responseHandler);
	}

	public static void uploadImages(ArrayList<String> imageList,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// i advances for every path, including failed ones, so part names keep their list
		// positions; with three images and the second one missing, the parts are "0.jpg" and
		// "2.jpg".
		int i = 0;
		for (String imagePath : imageList) {
			try {
				imagePath = UploadPhotoUtil.saveCompressedImage(imagePath, 100, 100,
						true);
				// The part name is the list index plus the extension of the path returned by
				// saveCompressedImage. For example, index 2 with a path ending ".jpg" gives
				// "2.jpg". A returned path with no dot makes substring(-1) throw, and only
				// FileNotFoundException is caught here.
				params.put(i + imagePath.substring(imagePath.lastIndexOf(".")),
						new File(imagePath));
			} catch (FileNotFoundException e) {
			}
			i++;
		}
		// The upload is posted even if no part was added, for example when the list is empty.
		post("/service/rest/tk.File/collection/upload?ignoreMimeType=true",
				params, responseHandler);
	}

	public static void uploadBitmap(Bitmap bitmap,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value 85; the whole encoded image is
		// held in memory before sending.
		bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
		// Sent as a single part named photo with the file name image.png.
		params.put("photo", new ByteArrayInputStream(out.toByteArray()), "image.png");
		post("/service/rest/tk.File/collection/upload?ignoreMimeType=true",
				params, responseHandler);
	}

	/**
	 * One GET adds or removes the thumbs-up; which happens depends on the server's current state.
	 */
	public static void toggleThumbup(String messageId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/addClickGood.jsp?invitationId=" + messageId, null,
				responseHandler);
	}

	/**
	 * message must be non-null, since its id is read directly.
	 */
	public static void favouriteCommunityMessage(CommunityMessage message,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/addUserCollect.jsp?invitationId="
				+ message.getCommunityMessageID(), null, responseHandler);
	}

	public static void unfavouriteCommunityMessage(CommunityMessage message,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/deleteUserCollect.jsp?invitationId="
				+ message.getCommunityMessageID(), null, responseHandler);
	}

	public static void deleteCommunityMessage(CommunityMessage message,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/deleteInvitation.jsp?invitationId="
				+ message.getCommunityMessageID(), null, responseHandler);
	}

	public static void deleteCommunityMessageComment(String commentID,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/deleteSender.jsp?senderId=" + commentID, null,
				responseHandler);
	}

	/**
	 * nickName must be non-null, because URLEncoder.encode throws on null.
	 */
	public static void toggleRelationship(String nickName,
			AsyncHttpResponseHandler responseHandler) {
		try {
			final String encodedContent = URLEncoder.encode(nickName, "UTF-8");
			get("/app/api/blog/aboutRelation.jsp?nickName=" + encodedContent,
					null, responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void getCommunityMessageDetail(String messageID,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/invitation.jsp?invitationId=" + messageID, null,
				responseHandler);
	}

	public static void getCommunityMessageForwardList(String messageID,
			int start, AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/transponderWithInvitation.jsp?invitationId="
				+ messageID + "&limit=" + ConfigureSetting.NUM_ITEM_PER_PAGE
				+ "&start=" + start, null, responseHandler);
	}

	public static void getCommunityMessageCommentList(String messageID,
			int start, AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/senderWithInvitation.jsp?invitationId=" + messageID
				+ "&limit=" + ConfigureSetting.NUM_ITEM_PER_PAGE + "&start="
				+ start, null, responseHandler);
	}

	public static void getCommunityMessageThumbupList(String messageID,
			int start, AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/clickGoodWithInvitation.jsp?invitationId="
				+ messageID + "&limit=" + ConfigureSetting.NUM_ITEM_PER_PAGE
				+ "&start=" + start, null, responseHandler);
	}

	/**
	 * Uses a fixed page size of 50 in place of NUM_ITEM_PER_PAGE.
	 */
	public static void getPrivateMessageList(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/finalMessageWithMe.jsp?limit=50&start=" + start,
				null, responseHandler);
	}

	public static void getPMListWithNickname(String nickName, int start,
			AsyncHttpResponseHandler responseHandler) {
		try {
			final String encodedContent = URLEncoder.encode(nickName, "UTF-8");
			get("/app/api/blog/messageByMyAndOther.jsp?otherNickName="
					+ encodedContent + "&limit=50&start=" + start, null,
					responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Everything is sent in the GET query, the message text included.
	 */
	public static void sendPM(String nickName, String content, String picId,
			AsyncHttpResponseHandler responseHandler) {
		try {
			String picRequestString = "";
			final String encodedNickName = URLEncoder.encode(nickName, "UTF-8");
			String encodedContent;
			// With a picture id, the content argument is ignored and a fixed text is sent instead,
			// along with the pictures parameter; without one, the given content is encoded and
			// sent.
			if (picId != null && picId.length() > 0) {
				encodedContent = URLEncoder.encode("图片消息", "UTF-8");
				picRequestString = "&pictures=" + picId;
			} else {
				encodedContent = URLEncoder.encode(content, "UTF-8");
			}

			get("/app/api/blog/sendMessage.jsp?mode=Ordinary&toNickName="
					+ encodedNickName + "&content=" + encodedContent
					+ picRequestString, null, responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void getCommunityBadge(
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/myMessageNum.jsp", null, responseHandler);
	}

	/**
	 * This and updateUserAvatar hit the same endpoint and differ only in which field they set; the
	 * file id is sent unencoded.
	 */
	public static void updateUserBackground(String fileId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/updateMyInformation.jsp?background=" + fileId, null,
				responseHandler);
	}

	public static void updateUserAvatar(String fileId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/updateMyInformation.jsp?avatar=" + fileId, null,
				responseHandler);
	}

	public static void createWeiUser(String nickName,
			AsyncHttpResponseHandler responseHandler) {
		try {
			final String encodedContent = URLEncoder.encode(nickName, "UTF-8");
			get("/app/api/blog/createUser.jsp?nickName=" + encodedContent,
					null, responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void updateNickName(String nickName,
			AsyncHttpResponseHandler responseHandler) {
		try {
			final String encodedContent = URLEncoder.encode(nickName, "UTF-8");
			get("/app/api/blog/updateMyInformation.jsp?nickName="
					+ encodedContent, null, responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void getUserNotificationMessages(int start,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/getAllMessage.jsp?start=" + start + "&limit=50",
				null, responseHandler);
	}

	/**
	 * Only the id is sent, so marking as read and deleting differ only by endpoint.
	 */
	public static void readUserNotificationMessage(String messageId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/changeMessageStatus.jsp?messageId=" + messageId,
				null, responseHandler);
	}

	public static void deleteUserNotificationMessage(String messageId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/changeStatus.jsp?messageId=" + messageId, null,
				responseHandler);
	}

	public static void getTabbarBadge(AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/badges.jsp", null, responseHandler);
	}

	public static void getProgramSurvey(String surveyId,
			AsyncHttpResponseHandler responseHandler) {
		get("/app/api/blog/surveyView.jsp?surveyId=" + surveyId, null,
				responseHandler);
	}

	public static void submitProgramSurvey(String answerId,
			JSONObject jsonObjectAnswer, AsyncHttpResponseHandler responseHandler) {
		// Unlike the exam submits, the encoding exception is caught here, so the method does not
		// throw; on failure nothing is sent.
		try {
			StringEntity stringEntity = new StringEntity("");
			if (jsonObjectAnswer != null)
				stringEntity = new StringEntity(jsonObjectAnswer.toString(), "UTF-8");
			Utils.logDebug("***submit paper=" + jsonObjectAnswer);
			post("/service/rest/sgmels.Questionnaire/" + answerId
					+ "/submitQnUpdatedTask", stringEntity, "application/json",
					responseHandler);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh client for each call, sharing only the cookie store, and wraps
	 * responseHandler so that session expiry can be caught before the caller sees the result.
	 */
	public static void get(String url, RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		Log.e("get", "============" + url);
		AsyncHttpClient client = new AsyncHttpClient();
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(MyApplication.mContext);
		}
		client.setCookieStore(myCookieStore);
		client.setUserAgent("Android;" + USER_AGENT);
		// Timeout in milliseconds, that is 20 seconds.
		client.setTimeout(20 * 1000);
		client.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Every successful body is parsed as JSON first; a non-JSON body, such as a JSON
				// array or binary download data, throws inside the try, is ignored, and leaves
				// captured false.
				String response = Utils.getResponseString(responseBody);
				boolean captured = false;
				try {
					JSONObject jsonObject = new JSONObject(response);
					// session expired: send the user back to the login screen
					if (jsonObject.has("errorDescription")
							&& jsonObject.getString("errorDescription").equals(
									"用户未登录")) {
						// Setting captured suppresses the caller's onSuccess, so for this response
						// the caller sees only onStart and onFinish.
						captured = true;
						Toast.makeText(MyApplication.mContext, "登录超时，请重新登录", Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						intent.setClass(MyApplication.mContext, LoginActivity.class);
						intent.putExtra(
								LoginActivity.INTENT_KEY_IS_FROM_LOGOUT, true);
						// The application context is not an Activity, so starting an activity from
						// it needs the new-task flag.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MyApplication.mContext.startActivity(intent);

					}
				} catch (Exception e) {
				}
				// Normal path: the original bytes are passed on unchanged, so callers still parse
				// the body themselves.
				if (!captured) {
					responseHandler.onSuccess(statusCode, headers, responseBody);
				}
			}

			// Failures are forwarded as they are, with no session check.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				responseHandler
						.onFailure(statusCode, headers, responseBody, error);
			}

			@Override
			public void onStart() {
				// Calls super first, then forwards, so the caller's start and finish hooks still
				// run, including when the login redirect has been taken.
				super.onStart();
				responseHandler.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				responseHandler.onFinish();
			}
		});

	}

	/**
	 * Unlike get, the caller's handler is passed straight to the client, so a not-logged-in body
	 * here reaches the caller's onSuccess.
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {

		AsyncHttpClient client = new AsyncHttpClient();
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(MyApplication.mContext);
		}
		client.setCookieStore(myCookieStore);
		client.setUserAgent("Android;" + USER_AGENT);
		client.setTimeout(20 * 1000);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Sends a raw entity with the given content type; the null context means the request is not
	 * tied to a Context for loopj's per-context cancellation.
	 */
	public static void post(String url, StringEntity entity,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		if (myCookieStore == null) {
			myCookieStore = new PersistentCookieStore(MyApplication.mContext);
		}
		client.setCookieStore(myCookieStore);
		client.setUserAgent("Android;" + USER_AGENT);
		client.setTimeout(20 * 1000);
		client.post(null, getAbsoluteUrl(url), entity, contentType,
				responseHandler);
	}

	public static String getAbsoluteUrl(String relativeUrl) {
		if (SERVER_URL == null || "".equals(SERVER_URL)) {
			// Reached only after SERVER_URL has been set to null or empty; the stored domain is
			// then used, or the default when none is stored, and it stays cached in SERVER_URL for
			// later calls.
			SharedPreferencesSettings preferencesSettings = new SharedPreferencesSettings(
					MyApplication.mContext);
			SERVER_URL = preferencesSettings.getPreferenceValue(
					SharedPreferencesSettings.PREFERENCE_KEY_DOMAIN,
					SERVER_URL_DEFAULT);
		}

		Utils.logDebug("***request url=" + SERVER_URL + relativeUrl);
		return SERVER_URL + relativeUrl;
	}

}
