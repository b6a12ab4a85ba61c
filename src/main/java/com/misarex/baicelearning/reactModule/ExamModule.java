/*
 * Runs the pre-exam flow for the React side: gotoExam shows a blocking progress dialog, then asks
 * the server which paper belongs to an exam. A reply with code 1 carries the paper id in its
 * description field. The local EXAM_INTERRUPT table then decides whether a resume prompt or a
 * start prompt appears. Confirming either prompt fetches the paper, parses it into an ExamPaper
 * and opens OnlineExamDetailActivity with it. mProgressDialog is the one piece of UI state shared
 * across these asynchronous callbacks.
 */
package com.misarex.baicelearning.reactModule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.OnlineExamDetailActivity;
import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.model.ExamPaper;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExamModule extends ReactContextBaseJavaModule {


    private static final String MODULE_NAME = "ExamManager";
    private ProgressDialog mProgressDialog;

    /**
     * Field initializers run after super(reactContext) returns, so the React application context
     * is already set when this helper is built.
     */
    private DatabaseHelper databaseHelper = new DatabaseHelper(this.getReactApplicationContext());

    /**
     * 显示加载窗口
     */
    private void showDialog() {
        // Any earlier dialog is closed and dropped first, so repeated gotoExam calls never stack
        // spinners.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        // The dialog is built on the current activity, and setCancelable(false) keeps the user
        // from closing it; it stays up until dismissDialog runs.
        mProgressDialog = new ProgressDialog(this.getCurrentActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("加载中");
        mProgressDialog.show();
    }


    /**
     * 取消加载窗口
     */
    private void dismissDialog() {
        // Does nothing when no dialog was created or it is already hidden. The object is kept, and
        // the next showDialog discards it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    public ExamModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * JavaScript entry point. limitMinutes is only carried through to the wording of the
     * confirmation dialog.
     */
    @ReactMethod
    public void gotoExam(String examId, int limitMinutes) {
        this.showDialog();
        this.getExamPaperId(examId, limitMinutes);
    }

    /**
     * 加载试卷中
     */
    private void getExamPaper(String paperId, final int limitMinutes) {
        // Reached only from the positive buttons of the confirmation dialogs, with the paper id
        // taken from the first request's description.
        ServerRestClient.getExamPaper(paperId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = Utils.getResponseString(responseBody);
                Utils.logDebug("***get exam paper success=" + result);

                dismissDialog();
                // The server can answer with the literal text false, in any case, to signal
                // failure. That text is checked before JSON parsing so it never reaches
                // JSONObject.
                if (result.equalsIgnoreCase("false")) {
                    Utils.showToast(getReactApplicationContext(), "获取试卷内容失败，请重试！");
                } else {
                    try {
                        JSONObject root = new JSONObject(result);

                        // If initWithDict returns null, no activity is started and no message is
                        // shown.
                        ExamPaper examPaper = ExamPaper.initWithDict(root);
                        if (examPaper != null) {
                            Intent intent = new Intent(getReactApplicationContext(), OnlineExamDetailActivity.class);
                            // Starting an activity from the application context rather than from
                            // an activity requires FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The whole ExamPaper object travels in the intent extras under the
                            // activity's key.
                            intent.putExtra(OnlineExamDetailActivity.INTENT_KEY_EXAM_PAPER, examPaper);
                            getReactApplicationContext().startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a failure inside initWithDict ends up here as a toast
                        // carrying the exception message.
                        Utils.showToast(getReactApplicationContext(), "错误:" + e.getMessage());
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
     * 获取试卷编号
     */
    private void getExamPaperId(String examId, final int limitMinutes) {
        // A null or empty exam id skips the network call; the else branch closes the spinner and
        // shows a toast.
        if (examId!=null&&!"".equals(examId)){
            ServerRestClient.getExamPaperId(examId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = Utils.getResponseString(responseBody);
                Utils.logDebug("***get exam paper id success=" + result);

                // The spinner is closed before any branch runs, so the confirmation dialogs appear
                // without it.
                dismissDialog();
                if (result.equalsIgnoreCase("false")) {
                    Utils.showToast(getReactApplicationContext(), "获取试卷失败，请重试！");
                } else {
                    try {
                        JSONObject root = new JSONObject(result);
                        // getInt and getString throw if code or description is missing, and
                        // control then lands in the catch block below.
                        int code = root.getInt("code");
                        final String description = root.getString("description");

                        // Only code 1 means the description is a paper id. With any other code the
                        // description is shown to the user as an error text.
                        if (1 == code) {
                            //考试是否中途退出
                            Cursor cursor = databaseHelper.query(DataType.EXAM_INTERRUPT, null, "exam_id = ? AND paper_id = ? ", new String[]{examId, description}, null);
                            // A row matching both this exam id and this paper id selects the
                            // resume prompt. Both prompts call getExamPaper with the same
                            // arguments; only the wording differs, and Cancel just closes the
                            // dialog.
                            if (cursor != null && cursor.getCount() > 0) {
                                new AlertDialog.Builder(getCurrentActivity()).setTitle("温馨提示")
                                        .setMessage("本次考试中途因故退出，点击按钮继续考试。")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("继续考试", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    getExamPaper(description, limitMinutes);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).show();
                            } else {
                                String msg = "";
                                // A value of 0 leaves the duration out of the warning. For 45, the
                                // message states that the exam takes 45 minutes.
                                if (limitMinutes == 0) {
                                    msg = "本次考试中途不能退出，请做好准备。";
                                } else {
                                    msg = "本次考试需要" + limitMinutes + "分钟，中途不能退出，请做好准备。";
                                }
                                new AlertDialog.Builder(getCurrentActivity()).setTitle("温馨提示")
                                        .setMessage(msg)
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("开始考试", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    getExamPaper(description, limitMinutes);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).show();
                            }
                            // Only the row count was needed, and it has already been read, so the
                            // cursor can be closed as soon as the dialog is shown.
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            // Calling this again is harmless because dismissDialog checks
                            // isShowing first.
                            dismissDialog();
                            new AlertDialog.Builder(getCurrentActivity()).setTitle("温馨提示")
                                    .setMessage(description)
                                    .setNegativeButton("确定", null).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissDialog();
                        // Any JSON or database exception in the handling above is reported through
                        // this toast.
                        Utils.showToast(getReactApplicationContext().getApplicationContext(), "错误:" + e.getMessage());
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
                // On a transport failure the spinner is closed as well, so the user is not left
                // behind a dialog they cannot cancel.
                Utils.showToast(getReactApplicationContext().getApplicationContext(), "网络错误，请稍后再试");
                dismissDialog();
            }
        });
    }else {
            // The empty-id path shows no server request at all, only this local message.
            dismissDialog();
            Utils.showToast(getReactApplicationContext(),"试卷为空");
        }
    }
}
