/*
 * Handles sign-in: a click on the login text reads the two fields, doLogin posts the credentials,
 * and on acceptance getUserInfo fetches the profile, checks for a student role and replaces the
 * single stored user row before finishing. HTTP callbacks never touch views directly; they post
 * message codes to myHandler, which shows or dismisses one progress dialog and starts the profile
 * request. The fields username, password and isRelogin carry state across these asynchronous
 * steps, so a retry reuses the values captured at the last click. A stored user with auto-login
 * set triggers the same click path from onCreate unless the launching intent marks a logout.
 */
package com.misarex.baicelearning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.model.UserRole;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.SharedPreferencesSettings;
import com.misarex.baicelearning.utils.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra key read in onCreate; a true value under it blocks auto-login, so the stored
	 * credentials only prefill the fields.
	 */
	public static String INTENT_KEY_IS_FROM_LOGOUT = "is_from_logout";
	private DatabaseHelper databaseHelper;
	private EditText mEditTextUserName;
	private EditText mEditTextPassword;
	private TextView mTextViewLogin;
	private ProgressDialog mProgressDialog;
	/**
	 * Captured from the fields at each click and reused unchanged by the empty-role retry and by
	 * the stored user row.
	 */
	private String username;
	private String password;
	/**
	 * User loaded from storage in onCreate; getUserInfo compares its account with the typed name
	 * to decide whether cached data belongs to a different account.
	 */
	private User user;
	private boolean isFromLogout = false;
	/**
	 * Set after one profile came back with an empty role list, so the next empty list is judged
	 * instead of retried; cleared on every click.
	 */
	private boolean isRelogin = false;
	private SharedPreferencesSettings preferencesSettings;

	/**
	 * Message codes for myHandler; network callbacks send these instead of changing the UI
	 * themselves.
	 */
	private final static int REFRESH_VIEW = 1;
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int GET_USER_INFO = 4;

	/**
	 * Built with no looper argument while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views and dialogs on behalf of network callbacks.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					if (user != null) {
						mEditTextUserName.setText(user.getAccount());
						mEditTextPassword.setText(user.getPassword());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// 如果已经显示progressdialog，那么先关闭，以免堆积
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}

					// The dialog cannot be cancelled with Back, so it stays until a
					// DISMISS_PROGRESS_DIALOG message arrives; each failure path below sends one
					// for that reason.
					mProgressDialog = new ProgressDialog(LoginActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false); // 是否可以返回键退出
					// msg.obj must hold a String or the cast throws; the catch then swallows it
					// and no dialog is shown.
					mProgressDialog.setMessage((String) msg.obj);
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
			case GET_USER_INFO:
				// Routed through the handler so the profile request starts from the main thread
				// after doLogin's success callback.
				getUserInfo();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		try {
			// A missing extra yields false, which leaves auto-login allowed.
			isFromLogout = getIntent().getBooleanExtra(
					INTENT_KEY_IS_FROM_LOGOUT, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		databaseHelper = new DatabaseHelper(this);
		preferencesSettings = new SharedPreferencesSettings(this);
		initViews();
		user = Utils.getMyUser(this);
		if (user != null) {
			mEditTextUserName.setText(user.getAccount());
			mEditTextPassword.setText(user.getPassword());
			if (1 == user.getIsAutoLogin() && !isFromLogout) {
				// performClick runs onClick, which reads back the values just written into the
				// fields, so auto-login sends the stored password.
				mTextViewLogin.performClick();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the whole task instead of finishing, so Back keeps this screen alive rather than
		// closing it.
		moveTaskToBack(true);
	}

	private void initViews() {
		mEditTextUserName = (EditText) findViewById(R.id.usernameText);
		mEditTextPassword = (EditText) findViewById(R.id.passwordText);
		mTextViewLogin = (TextView) findViewById(R.id.textview_login);
		mTextViewLogin.setOnClickListener(this);
	}

	private void login() {
		ServerRestClient.getServerDomain(new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = Utils.getResponseString(responseBody);
				Utils.logDebug("***get server domain success=" + response);
				if (response != null && !"".equals(response.trim())) {
					preferencesSettings
							.setPreferenceValue(
									SharedPreferencesSettings.PREFERENCE_KEY_DOMAIN,
									"http://" + response);
					ServerRestClient.SERVER_URL = "http://" + response;
				} else {
					ServerRestClient.SERVER_URL = preferencesSettings
							.getPreferenceValue(
									SharedPreferencesSettings.PREFERENCE_KEY_DOMAIN,
									"https://lms-portal.example");
				}
			}

			@Override
			public void onStart() {
				Message msg = new Message();
				msg.what = SHOW_PROGRESS_DIALOG;
				msg.obj = "登录中...";
				myHandler.sendMessage(msg);
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (ServerRestClient.SERVER_URL == null
						|| "".equals(ServerRestClient.SERVER_URL)) {
					ServerRestClient.SERVER_URL = preferencesSettings
							.getPreferenceValue(
									SharedPreferencesSettings.PREFERENCE_KEY_DOMAIN,
									"https://lms-portal.example");
				}
				ServerRestClient
						.getServerAppVersion(new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String response = Utils.getResponseString(responseBody);
								Utils.logDebug("***get app version success="
										+ response);
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									JSONObject jsonObjectAndroid = (JSONObject) jsonObject
											.get("andriod");
									// 应用更新，url
									final String url = jsonObjectAndroid
											.getString("link");
									if (jsonObjectAndroid.has("force_update")) {
										Boolean force_update = jsonObjectAndroid
												.getBoolean("force_update");
										// 当前版本太旧，强制更新
										if (force_update) {
											myHandler
													.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

											AlertDialog.Builder builder = new AlertDialog.Builder(
													LoginActivity.this);
											builder.setTitle("App版本太旧啦!")
													.setMessage(
															"请先更新App版本。")
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	try {
																		// 打开下载地址
																		Intent it = new Intent(
																				Intent.ACTION_VIEW);
																		it.setData(Uri.parse(url));
																		startActivity(it);
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															}).show();
											return;
										}
									}
									// 当前版本不是太旧，直接登录
									doLogin();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								doLogin();
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

						});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				if (ServerRestClient.SERVER_URL == null
						|| "".equals(ServerRestClient.SERVER_URL)) {
					ServerRestClient.SERVER_URL = preferencesSettings
							.getPreferenceValue(
									SharedPreferencesSettings.PREFERENCE_KEY_DOMAIN,
									"https://lms-portal.example");
				}
			}

		});
	}

	// 登录
	private void doLogin() {
		// The account sent is the typed name with a fixed suffix appended; the bare name, without
		// the suffix, is what gets stored and compared later.
		ServerRestClient.login(username + "#source#SGMAPP", password,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = Utils.getResponseString(responseBody);
						Utils.logDebug("***login success=" + response);
						// A body of false, ignoring case and surrounding spaces, is the rejection;
						// any other body counts as accepted and moves on to the profile request.
						if (response.trim().equalsIgnoreCase("false")) {// 登录失败
							Utils.showToast(
									getApplicationContext(),
									"登录失败\n"
											+ "用户名/密码错误");
							myHandler
									.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
						} else {
							myHandler.sendEmptyMessage(GET_USER_INFO);
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						// 显示进度
						Message msg = new Message();
						msg.what = SHOW_PROGRESS_DIALOG;
						msg.obj = "登录中...";
						myHandler.sendMessage(msg);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Transport or HTTP failure, as opposed to rejected credentials, which
						// arrive through onSuccess.
						Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
						myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					}
				});
	}

	// 获取用户信息
	private void getUserInfo() {
		ServerRestClient.getUserInfo(new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = Utils.getResponseString(responseBody);
				Utils.logDebug("***get userinfo success=" + response);
				if (response.equalsIgnoreCase("false")) {
					Utils.showToast(getApplicationContext(),
							"登录失败\n" + "用户名/密码错误");
					myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(response);
						JSONObject jsonObjectCurrentUser = (JSONObject) jsonObject
								.get("$currentUser");
						JSONArray jsonArray = (JSONArray) jsonObjectCurrentUser
								.get("roles");
						// 角色为空时重新登录一次，仍为空则按非学员处理
						if (jsonArray.length() != 0 || isRelogin) {
							UserRole userRole = UserRole.USER_ROLE_OTHER;
							// 判断角色是否是学员
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjectRole = (JSONObject) jsonArray
										.get(i);
								String roleId = jsonObjectRole.getString("id");
								userRole = UserRole.getUserRole(roleId);
								if (userRole == UserRole.USER_ROLE_STUDENT) {
									break;
								}
							}

							if (userRole == UserRole.USER_ROLE_STUDENT) {
								// This reads the field loaded in onCreate, not the local User
								// declared further down; a null or different account clears cached
								// tables and files before the new row is written.
								if (user == null
										|| !username.equals(user.getAccount())) {// 如果是新用户，则初始化数据库
									resetAccount();
								}
								// 登录成功
								String name = "";// 姓名
								String majorDepartmentDisplay = "";// 部门
								String organizationDisplay = "";// 公司
								String weixin = "";// 微信号
								boolean isDealer = false;// 学员类型
								// Two profile shapes: a $currentStaff block marks a non-dealer and
								// fills department and organization from $displays, with a fixed
								// organization name when none is given; otherwise $currentEmployee
								// marks a dealer and uses position and dealer instead. In both,
								// properties.name overrides any name read earlier, and a profile
								// with neither block keeps empty strings.
								if (jsonObject.has("$currentStaff")) {
									JSONObject jsonObjectCurrentStaff = (JSONObject) jsonObject
											.get("$currentStaff");
									if (jsonObjectCurrentStaff
											.has("$displays")) {
										JSONObject displaysObject = (JSONObject) jsonObjectCurrentStaff
												.get("$displays");
										if (displaysObject.has("department")) {
											majorDepartmentDisplay = displaysObject
													.getString("department");
										}
										if (displaysObject
												.has("organization")) {
											organizationDisplay = displaysObject
													.getString("organization");
										} else {
											organizationDisplay = "示例企业";
										}
									}
									if (jsonObjectCurrentStaff
											.has("properties")) {
										JSONObject propertiesObject = (JSONObject) jsonObjectCurrentStaff
												.get("properties");
										if (propertiesObject.has("weixin")) {
											weixin = propertiesObject
													.getString("weixin");
										}
										if (propertiesObject.has("name")) {
											name = propertiesObject
													.getString("name");
										}
									}
									isDealer = false;
								} else if (jsonObject.has("$currentEmployee")) {
									JSONObject jsonObjectCurrentEmployee = (JSONObject) jsonObject
											.get("$currentEmployee");
									if (jsonObjectCurrentEmployee.has("name")) {
										name = jsonObjectCurrentEmployee
												.getString("name");
									}
									if (jsonObjectCurrentEmployee
											.has("$displays")) {
										JSONObject displaysObject = (JSONObject) jsonObjectCurrentEmployee
												.get("$displays");
										if (displaysObject.has("position")) {
											majorDepartmentDisplay = displaysObject
													.getString("position");
										}
										if (displaysObject.has("dealer")) {
											organizationDisplay = displaysObject
													.getString("dealer");
										}
									}
									if (jsonObjectCurrentEmployee
											.has("properties")) {
										JSONObject propertiesObject = (JSONObject) jsonObjectCurrentEmployee
												.get("properties");
										if (propertiesObject.has("weixin")) {
											weixin = propertiesObject
													.getString("weixin");
										}
										if (propertiesObject.has("name")) {
											name = propertiesObject
													.getString("name");
										}
									}
									isDealer = true;
								}
								// 有记录就删除
								databaseHelper.delete(DataType.USER, null, null);
								// Auto-login and remember-password are written as 1, which is what
								// lets onCreate log in silently on the next launch.
								ContentValues values = new ContentValues();
								values.put("account", username);
								values.put("password", password);
								values.put("is_auto_login", 1);
								values.put("is_remember_password", 1);
								values.put("name", name);
								values.put("major_department_display",
										majorDepartmentDisplay);
								values.put("organization_display",
										organizationDisplay);
								values.put("is_dealer", isDealer ? 1 : 0);
								if (jsonObjectCurrentUser.has("personId")) {
									values.put("person_id", jsonObjectCurrentUser.getString("personId"));
								}
								values.put("wei_xin", weixin);
								if (jsonObjectCurrentUser.has("avatar")) {
									values.put("avatar",
											jsonObjectCurrentUser
													.getString("avatar"));
								}
								// Stored as the enum ordinal, so reordering the UserRole constants
								// changes how existing rows read back.
								values.put("user_role", userRole.ordinal());
								databaseHelper.insert(DataType.USER, values);
								// 更新user数据
								User user = User.getInstance();
								user.setName(name);
								user.setPassword(password);
								user.setAccount(username);
								user.setMajorDepartmentDisplay(majorDepartmentDisplay);
								user.setOrganizationDisplay(organizationDisplay);
								user.setDealer(isDealer);
								if (jsonObjectCurrentUser.has("personId")) {
									user.setPersonId(jsonObjectCurrentUser
											.getString("personId"));
								}
								if (jsonObjectCurrentUser.has("avatar")) {
									user.setAvatar(jsonObjectCurrentUser
											.getString("avatar"));
								}
								// Certificate and its icon URL are set only on the in-memory user;
								// no column for them is written above.
								if (jsonObjectCurrentUser
										.has("certification")) {
									user.setCertificate(jsonObjectCurrentUser
											.getString("certification"));
								}
								// A relative icon path is joined to the current server base with a
								// slash, e.g. base S and icon img/a.png give S/img/a.png; an
								// absent or empty icon leaves the URL unset.
								if (jsonObjectCurrentUser.has("icon")
										&& jsonObjectCurrentUser.getString(
												"icon").length() > 0) {
									String iconUrl = jsonObjectCurrentUser
											.getString("icon");
									user.setCertificateUrl(ServerRestClient.SERVER_URL
											+ "/" + iconUrl);
								}

								// Success ends this screen without posting any further handler
								// message.
								finish();

							} else {
								Utils.showToast(
										getApplicationContext(),
										"该账号不支持。本应用只允许学员账号登陆。");
								myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
							}
						} else {
							isRelogin = true;
							doLogin();
						}
					} catch (Exception e) {
						// Any missing key or wrong JSON type lands here and is reported to the
						// user as a network error.
						e.printStackTrace();
						Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
						myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					}
				}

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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
				myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
			}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.textview_login: {
				username = mEditTextUserName.getText().toString();
				password = mEditTextPassword.getText().toString();
				// Resetting here gives each manual attempt its own single empty-role retry.
				isRelogin = false;
				// Empty fields stop the attempt with a prompt before any request is sent.
				if (username == null || "".equals(username)) {
					Utils.showToast(this, "请输入用户名");
					return;
				}
				if (password == null || "".equals(password)) {
					Utils.showToast(this, "请输入密码");
					return;
				}
				doLogin();
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除缓存的数据
	 */
	private void resetAccount() {
		try {
			// Clears four cached tables first, then the directory that holds the disk cache.
			databaseHelper.delete(DataType.COURSE_PROGRAM_CACHE, null, null);
			databaseHelper.delete(DataType.COURSE_SCHEDULE_CACHE, null, null);
			databaseHelper.delete(DataType.NEWS_READ, null, null);
			databaseHelper.delete(DataType.EXAM_INTERRUPT, null, null);

			// clear course program cache
			String cachePath = Utils.getDiskCacheDir(this).toString();
			// Cuts off the last path segment, so the parent of the cache directory is removed: for
			// a/b/cache it deletes a/b and everything under it.
			cachePath = cachePath.substring(0,
					cachePath.lastIndexOf(File.separator));
			deleteFile(new File(cachePath)); // 递归调用删除目录下所有文件

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first removal: children go before their directory, since a non-empty directory cannot
	 * be deleted. Each call catches its own exceptions, so one failing child does not stop its
	 * siblings.
	 */
	private void deleteFile(File file) {
		try {
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
