/*
 * Lets the user returned by Utils.getMyUser change their password. Clicking OK reads the three
 * fields, checks them locally and only then calls changePassword, which sends the person id with
 * the old and new passwords through ServerRestClient. The HTTP callbacks never touch the dialog
 * directly: onStart and onFinish send messages to myHandler, which owns the single ProgressDialog.
 * onSuccess parses the JSON reply and sets isSuccess when its code is 1, and onFinish then closes
 * the activity.
 */
package com.misarex.baicelearning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.User;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener{
    private EditText mEditTextPasswordOld;
    private EditText mEditTextPasswordNew;
    private EditText mEditTextPasswordNewConfirm;
    private Button mButtonCancel;
    private Button mButtonOk;

    private String passwordOld;
    private String passwordNew;
    private String passwordNewConfirm;
    /**
     * Loaded in onCreate; its person id identifies the account in the change request.
     */
    private User user;

    /**
     * Opened in onCreate and closed in onDestroy, then set to null there so a second close is
     * skipped.
     */
    private DatabaseHelper databaseHelper;
    private ProgressDialog mProgressDialog;

    /**
     * Message codes handled by myHandler; REFRESH_VIEW is accepted but does nothing.
     */
    private static final int REFRESH_VIEW = 0x01;  
    private static final int SHOW_PROGRESS_DIALOG = 0x02;
    private static final int DISMISS_PROGRESS_DIALOG = 0x03;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);

        databaseHelper = new DatabaseHelper(this);

        initViews();

        user = Utils.getMyUser(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    private void initViews(){
        mEditTextPasswordOld = (EditText) findViewById(R.id.edittext_password_old);
        mEditTextPasswordNew = (EditText) findViewById(R.id.edittext_password_new);
        mEditTextPasswordNewConfirm = (EditText) findViewById(R.id.edittext_password_confirm);
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mButtonOk = (Button) findViewById(R.id.button_ok);

        mButtonCancel.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);
    }
    /**
     * Routes dialog changes to the thread that created this Handler. For SHOW_PROGRESS_DIALOG,
     * msg.obj must be a String, used as the dialog text.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case REFRESH_VIEW:
                    break;
                case SHOW_PROGRESS_DIALOG:
                    try{
                        // Any earlier dialog is dismissed and dropped first, so at most one
                        // progress dialog is tracked and shown at a time.
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }

                        mProgressDialog = new ProgressDialog(ChangePasswordActivity.this);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setMessage((String) msg.obj);
                        mProgressDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    try{
                        // Dismisses only a dialog that exists and is showing; errors while
                        // dismissing are printed rather than thrown.
                        if (mProgressDialog != null  && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }

    };

    /**
     * Set by onSuccess and read by onFinish; it is never reset, since the activity finishes once
     * it turns true.
     */
    boolean isSuccess = false;
    public void changePassword(){
        try{
            // Exceptions thrown while building or sending the request are caught and printed, and
            // no toast is shown for them.
            ServerRestClient.changePassword(user.getPersonId(), passwordOld, passwordNew,
                    new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = Utils.getResponseString(responseBody);
                    Utils.logDebug("***change passowrd success=" + response);

                    //json data
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // The reply must carry an int "code" and a string "description"; the
                        // description is toasted in both branches and only code 1 counts as
                        // success. A reply missing either key falls to the catch and shows the
                        // same toast as onFailure.
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("description");
                        if(code != 1){
                            Utils.showToast(ChangePasswordActivity.this, message);
                        }else{
                            //success
                            Utils.showToast(ChangePasswordActivity.this, message);
                            isSuccess = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Utils.showToast(getApplicationContext(), "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                    }
                }

                @Override
                public void onStart() {
                    Message msg = new Message();
                    msg.what = SHOW_PROGRESS_DIALOG;
                    msg.obj = "\u5bc6\u7801\u66f4\u6539\u4e2d...";
                    myHandler.sendMessage(msg);

                    super.onStart();
                }

                @Override
                public void onFinish() {
                    // The dialog is dismissed whatever the outcome, but the screen closes only
                    // after a reply whose code was 1.
                    myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

                    if(isSuccess){
                        finish();
                    }
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    // On HTTP failure only a toast is shown; isSuccess stays false, so onFinish
                    // leaves the screen open for another try.
                    Utils.showToast(getApplicationContext(), "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()){
                case R.id.button_cancel:
                    finish();
                    break;
                case R.id.button_ok:
                    // Checks run in order and stop at the first failure with a toast: old, new and
                    // confirm must be non-empty, new must differ from old, and confirm must match
                    // new. For example old "a", new "b", confirm "c" passes every check except the
                    // last.
                    passwordOld = mEditTextPasswordOld.getText().toString();
                    passwordNew = mEditTextPasswordNew.getText().toString();
                    passwordNewConfirm = mEditTextPasswordNewConfirm.getText().toString();

                    if(passwordOld == null || "".equals(passwordOld)){
                        Utils.showToast(this, "\u8bf7\u8f93\u5165\u65e7\u5bc6\u7801");
                        return;
                    }

                    if(passwordNew == null || "".equals(passwordNew)){
                        Utils.showToast(this, "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
                        return;
                    }

                    if(passwordNewConfirm == null || "".equals(passwordNewConfirm)){
                        Utils.showToast(this, "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
                        return;
                    }

                    if(passwordOld.equals(passwordNew)){
                        Utils.showToast(this, "\u65b0\u65e7\u5bc6\u7801\u76f8\u540c");
                        return;
                    }

                    if(!passwordNew.equals(passwordNewConfirm)){
                        Utils.showToast(this, "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u76f8\u540c");
                        return;
                    }

                    // Reached only when every check above has passed.
                    changePassword();
                    break;

                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    
}
