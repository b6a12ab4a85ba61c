/*
 * Implements login for the React side. login() snapshots the stored user and opens the database,
 * then doLogin sends the credentials. Any reply other than false triggers getUserInfo, which reads
 * the profile JSON and continues only for a student role. If the account differs from the
 * snapshot, resetAccount wipes cached tables and the disk cache directory. The profile from either
 * $currentStaff or $currentEmployee then replaces the single stored USER row and is copied into
 * the User singleton. saveUserInfo is a separate path: it stores the person id globally and
 * registers the device.
 */
package com.misarex.baicelearning.reactModule;

import android.content.ContentValues;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.MyApplication;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.model.UserRole;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "LoginManager";

    /**
     * Snapshot of the previously stored user, read before the network calls so the new account can
     * be compared with it. It may be null.
     */
    private User user;
    /**
     * Created in login rather than in the constructor; getUserInfo and resetAccount run only after
     * login has set it.
     */
    private DatabaseHelper databaseHelper;

    public LoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void login(String account, String password) {
        // This must be read before the USER table is rewritten in getUserInfo, or the comparison
        // would see the new account.
        user = Utils.getMyUser(this.getReactApplicationContext());
        databaseHelper = new DatabaseHelper(this.getReactApplicationContext());

        doLogin(account, password);
    }

    @ReactMethod
    public void saveUserInfo(String userId) {
        // MyApplication.personId is static and shared across the app. It is set before
        // registerDeviceToken because that method reads it from there.
        MyApplication.personId = userId;
        registerDeviceToken();
    }

    /**
     * 注册设备
     */
    private void registerDeviceToken() {
        // A null userId passed to saveUserInfo leaves personId null, and no registration request
        // is sent.
        if (MyApplication.personId != null) {
            ServerRestClient.registerDevice(MyApplication.personId, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = Utils.getResponseString(responseBody);

                    // The registration reply is only logged, and failures are ignored, so neither
                    // outcome reaches the JavaScript side.
                    Log.e("registerDevice", "==============" + result);
                    Utils.logDebug("***register device success=" + result);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }


    /**
     * 执行登录
     */
    private void doLogin(final String account, final String password) {
        // account and password are captured here so getUserInfo can store and compare them after
        // the reply arrives.
        ServerRestClient.login(account, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = Utils.getResponseString(responseBody);
                Utils.logDebug("***login success=" + response);
                // A body of false, ignoring surrounding whitespace and case, ends the chain here.
                // Any other body moves on to fetching the profile.
                if (response.trim().equalsIgnoreCase("false")) {
                } else {
                    getUserInfo(account, password);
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(getReactApplicationContext(), "网络错误，请稍后再试");
            }
        });
    }

    /**
     * 获取用户信息
     */

    private void getUserInfo(final String account, final String password) {
        // The request carries no credentials. account and password are used only for the local
        // comparison and for storage.
        ServerRestClient.getUserInfo(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String userinfo = Utils.getResponseString(responseBody);
                Utils.logDebug("***get userinfo success=" + userinfo);
                if (userinfo.equalsIgnoreCase("false")) {

                } else {
                    try {
                        JSONObject json = new JSONObject(userinfo);
                        // The casts throw if $currentUser or roles is missing or has another type.
                        // The catch block then reports it as a network error.
                        JSONObject currentUser = (JSONObject) json.get("$currentUser");
                        JSONArray rolesarray = (JSONArray) currentUser.get("roles");

                        // An empty roles array stores nothing and shows no message.
                        if (rolesarray.length() != 0) {
                            UserRole userRole = UserRole.USER_ROLE_OTHER;
                            // The loop stops at the first student role; otherwise userRole ends as
                            // the mapping of the last entry. For roles [A, student, B] the result
                            // is student, while for [A, B] it is whatever B maps to.
                            for (int i = 0; i < rolesarray.length(); i++) {
                                JSONObject role = (JSONObject) rolesarray.get(i);
                                String id = role.getString("id");
                                userRole = UserRole.getUserRole(id);
                                if (userRole == UserRole.USER_ROLE_STUDENT) {
                                    break;
                                }
                            }
                            // Non-student accounts fall to the toast below and never touch the
                            // database or the singleton.
                            if (userRole == UserRole.USER_ROLE_STUDENT) {
                                // A different account, or no stored user, wipes cached data before
                                // the new row is written. The same account keeps its caches.
                                if (user == null || !account.equals(user.getAccount())) {
                                    resetAccount();
                                }

                                // Empty defaults let a profile without these fields still be
                                // stored.
                                String name = "";
                                String majorDepartmentDisplay = "";
                                String organizationDisplay = "";
                                String weixin = "";
                                boolean isDealer = false;
                                // $currentStaff wins when both objects are present. Staff profiles
                                // get isDealer false and employee profiles get true; with neither,
                                // all fields keep their defaults and isDealer stays false.
                                if (json.has("$currentStaff")) {
                                    JSONObject staff = (JSONObject) json
                                            .get("$currentStaff");
                                    if (staff.has("$displays")) {
                                        JSONObject displays = (JSONObject) staff
                                                .get("$displays");
                                        if (displays.has("department")) {
                                            majorDepartmentDisplay = displays
                                                    .getString("department");
                                        }
                                        // The placeholder organization text is used only for staff
                                        // whose $displays lacks organization. Employees without a
                                        // dealer keep an empty string.
                                        if (displays.has("organization")) {
                                            organizationDisplay = displays
                                                    .getString("organization");
                                        } else {
                                            organizationDisplay = "示例单位";
                                        }
                                    }
                                    if (staff.has("properties")) {
                                        JSONObject properties = (JSONObject) staff
                                                .get("properties");
                                        if (properties.has("weixin")) {
                                            weixin = properties.getString("weixin");
                                        }
                                        // properties.name overrides any name read earlier, for
                                        // example the employee's top-level name on the other
                                        // branch.
                                        if (properties.has("name")) {
                                            name = properties.getString("name");
                                        }
                                    }
                                    isDealer = false;
                                } else if (json.has("$currentEmployee")) {
                                    JSONObject employee = (JSONObject) json
                                            .get("$currentEmployee");
                                    if (employee.has("name")) {
                                        name = employee.getString("name");
                                    }
                                    if (employee.has("$displays")) {
                                        JSONObject displays = (JSONObject) employee
                                                .get("$displays");
                                        if (displays.has("position")) {
                                            majorDepartmentDisplay = displays
                                                    .getString("position");
                                        }
                                        if (displays.has("dealer")) {
                                            organizationDisplay = displays
                                                    .getString("dealer");
                                        }
                                    }
                                    if (employee.has("properties")) {
                                        JSONObject properties = (JSONObject) employee
                                                .get("properties");
                                        if (properties.has("weixin")) {
                                            weixin = properties.getString("weixin");
                                        }
                                        if (properties.has("name")) {
                                            name = properties.getString("name");
                                        }
                                    }
                                    isDealer = true;
                                }

                                // Every USER row is deleted before the insert, so the table is
                                // left with only this login's row.
                                databaseHelper.delete(DataType.USER, null, null);
                                ContentValues values = new ContentValues();
                                values.put("account", account);
                                values.put("password", password);
                                // Auto-login and remember-password are always switched on for a
                                // successful student login.
                                values.put("is_auto_login", 1);
                                values.put("is_remember_password", 1);
                                values.put("name", name);
                                values.put("major_department_display", majorDepartmentDisplay);
                                values.put("organization_display", organizationDisplay);
                                values.put("is_dealer", isDealer ? 1 : 0);
                                // personId and avatar are only put when present; otherwise those
                                // columns are not set by this insert.
                                if (currentUser.has("personId")) {
                                    values.put("person_id", currentUser.getString("personId"));
                                }
                                values.put("wei_xin", weixin);
                                if (currentUser.has("avatar")) {
                                    values.put("avatar", currentUser.getString("avatar"));
                                }
                                // The enum ordinal is stored, so reordering the UserRole constants
                                // would change the meaning of rows already saved.
                                values.put("user_role", userRole.ordinal());
                                databaseHelper.insert(DataType.USER, values);

                                // This local variable hides the user field, which still holds the
                                // earlier snapshot after this point.
                                User user = User.getInstance();
                                user.setName(name);
                                user.setPassword(password);
                                user.setAccount(account);
                                user.setMajorDepartmentDisplay(majorDepartmentDisplay);
                                user.setOrganizationDisplay(organizationDisplay);
                                user.setDealer(isDealer);
                                if (currentUser.has("personId")) {
                                    user.setPersonId(currentUser.getString("personId"));
                                }
                                if (currentUser.has("avatar")) {
                                    user.setAvatar(currentUser.getString("avatar"));
                                }
                                if (currentUser.has("certification")) {
                                    user.setCertificate(currentUser.getString("certification"));
                                }
                                // A non-empty icon becomes an absolute address, e.g. icon
                                // img/a.png gives SERVER_URL + "/img/a.png".
                                if (currentUser.has("icon") && currentUser.getString("icon").length() > 0) {
                                    String icon = currentUser.getString("icon");
                                    user.setCertificateUrl(ServerRestClient.SERVER_URL + "/" + icon);
                                }
                            } else {
                                // The role check already failed, so nothing is stored for this
                                // account.
                                Utils.showToast(getReactApplicationContext(), "该账号不支持。本应用只允许学员账号登陆。");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Parsing and database errors are shown to the user as a generic network
                        // error.
                        Utils.showToast(getReactApplicationContext(), "网络错误，请稍后再试");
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(getReactApplicationContext(), "网络错误，请稍后再试");
            }

        });
    }

    /**
     * this method is called when a user's account is different from the last one when he logs in
     */
    private void resetAccount() {
        // All steps share one try block, so an exception in an early delete skips the rest,
        // including the file removal.
        try {
            databaseHelper.delete(DataType.COURSE_PROGRAM_CACHE, null, null);
            databaseHelper.delete(DataType.COURSE_SCHEDULE_CACHE, null, null);
            databaseHelper.delete(DataType.NEWS_READ, null, null);
            databaseHelper.delete(DataType.EXAM_INTERRUPT, null, null);

            // delete the parent directory of the disk cache
            String cachePath = Utils.getDiskCacheDir(getReactApplicationContext()).toString();
            // Cuts the last path segment, so a cache dir of /a/b/cache deletes /a/b entirely. A
            // path without a separator makes substring throw, and the catch absorbs it.
            cachePath = cachePath.substring(0, cachePath.lastIndexOf(File.separator));
            deleteFile(new File(cachePath));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: the children of a directory are removed before the directory itself,
     * since File.delete fails on a non-empty directory. Exceptions are caught at each level of the
     * recursion.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {//判断文件是否存在
                if (file.isFile()) {//判断是否是文件
                    file.delete();//删除文件
                } else if (file.isDirectory()) {//否则如果它是一个目录
                    File[] files = file.listFiles();//声明目录下所有的文件 files[];
                    for (int i = 0; i < files.length; i++) {//遍历目录下所有的文件
                        deleteFile(files[i]);//把每个文件用这个方法进行迭代
                    }
                }
                // For a directory this runs after its contents are gone. For a plain file it is a
                // second delete that returns false without effect.
                file.delete();//删除文件或文件夹
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
