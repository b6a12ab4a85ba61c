/*
 * Backs a React Native module that opens a course for study on Android, either resuming it or
 * jumping to a chosen chapter. startStudy and gotoChapter store the course id and mode in fields,
 * then start a chain of requests whose callbacks each trigger the next: the course detail, then
 * for SCORM courses the chapter list, or for other courses a web schedule list followed by a voice
 * list, and last the permission check. dataCallBack receives the three service results by tag, and
 * the permission result decides which player activity opens. The fields are shared by every step
 * of one chain, and the steps dismiss the progress dialog shown at the start when they stop or
 * launch a player.
 */
package com.misarex.baicelearning.reactModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.AudioPlayerActivity;
import com.misarex.baicelearning.CourseDetailPlayBrowserActivity;
import com.misarex.baicelearning.CoursePlayActivity;
import com.misarex.baicelearning.MyApplication;
import com.misarex.baicelearning.ScormWebActivity;
import com.misarex.baicelearning.model.Program;
import com.misarex.baicelearning.model.RemarkEntity;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.model.ScheduleDetailCallbackEntity;
import com.misarex.baicelearning.model.ScheduleDetailEntity;
import com.misarex.baicelearning.model.ScheduleType;
import com.misarex.baicelearning.model.ScormChapterCallbackEntity;
import com.misarex.baicelearning.model.ScormChapterEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpTagUtil;
import com.misarex.baicelearning.services.CheckIsCanStudyService;
import com.misarex.baicelearning.services.GetScheduleDetailService;
import com.misarex.baicelearning.services.GetScormChapterService;
import com.misarex.baicelearning.utils.StringUtil;
import com.misarex.baicelearning.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户点击课程后的学习管理Modules
 *
 */
public class StartStudyModule extends ReactContextBaseJavaModule implements HttpAsyncResultInterface {

    /**
     * JavaScript reaches this module by this name, which getName returns.
     */
    private static final String MODULE_NAME = "PlayCourseManager";

    /**
     * Course detail from the last GET_SCHEDULE_DETAIL result, read for its properties and for
     * whether the course is SCORM.
     */
    private ScheduleDetailEntity detailEntity;

    /**
     * SCORM chapters of the current course, replaced on each GET_SCORM_CHAPTERS result; resume
     * picks from it and gotoChapter's chapterPosition indexes into it.
     */
    private ArrayList<ScormChapterEntity> scormChapterData = new ArrayList<ScormChapterEntity>();

    /**
     * Chapters of a non-SCORM course: cleared before the web list request, then filled with
     * supported web items followed by every voice item. Resume opens index 0.
     */
    private ArrayList<Schedule> normalData = new ArrayList<Schedule>();

    /**
     * Course id set by startStudy or gotoChapter and read by every request of the chain, so a
     * second call during a load changes the id used by the steps still to run.
     */
    private String programId;

    /**
     * Program built from the course detail; only passed on to the audio player.
     */
    private Program oldProgram;

    /**
     * Course kind from the detail: 1 for SCORM, 2 otherwise. It chooses both the chapter source
     * and the launch method.
     */
    private int type;

    /**
     * True when the course detail lists Android, Offline or Mobile among its supports; when false
     * nothing opens and the error toast shows.
     */
    private boolean isSupport;

    /**
     * True for resume (startStudy), false for opening chapterPosition (gotoChapter).
     */
    private boolean isContinueStudy = true;

    /**
     * Index into scormChapterData or normalData, read only when isContinueStudy is false. It is
     * not range-checked; an index out of range throws inside dataCallBack, whose catch dismisses
     * the dialog.
     */
    private int chapterPosition;

    private ProgressDialog mProgressDialog;

    public StartStudyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Dismisses and drops any dialog still held, so repeated calls leave only one on screen, then
     * shows a new indeterminate dialog on the current activity. Because it is cancelable the user
     * can close it, which only hides it; the request chain goes on.
     */
    private void showDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        mProgressDialog = new ProgressDialog(getCurrentActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage("加载中");
        mProgressDialog.show();
    }

    /**
     * Hides the dialog if shown but keeps the reference; the chain calls this from several places,
     * and repeat calls do nothing more.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * 开始学习的入口
     */
    @ReactMethod
    public void startStudy(String programId) {

        // Resume mode: the permission result later opens the first unfinished SCORM chapter or the
        // first old-course item.
        showDialog();
        this.programId = programId;
        isContinueStudy = true;
        loadData();
    }

    /**
     * 进入指定的学习课程
     */
    @ReactMethod
    public void gotoChapter(String programId, final int chapterPosition) {
        showDialog();
        this.programId = programId;
        isContinueStudy = false;
        // Stored without a range check; it is read only after the lists are loaded.
        this.chapterPosition = chapterPosition;
        loadData();
    }

    /**
     * 检测是否可以学习该课程
     */
    private void checkIsCanStudy() {
        // Last request of each chain; its result arrives in dataCallBack under CHECK_IS_CAN_STUDY
        // and decides what opens.
        new CheckIsCanStudyService(getReactApplicationContext(), HttpTagUtil.CHECK_IS_CAN_STUDY, this).check(MyApplication.personId, programId);
    }

    /**
     * 加载课程详细信息
     */
    private void loadData() {
        // First request of each chain; the course detail comes back in dataCallBack under
        // GET_SCHEDULE_DETAIL.
        new GetScheduleDetailService(getReactApplicationContext(), HttpTagUtil.GET_SCHEDULE_DETAIL, this).get(MyApplication.personId, programId);
    }

    private void loadChapters() {
        // Only for SCORM courses; the chapter list comes back under GET_SCORM_CHAPTERS.
        new GetScormChapterService(getReactApplicationContext(), HttpTagUtil.GET_SCORM_CHAPTERS, this).get(MyApplication.personId, programId);
    }


    /**
     * 注册来自react的module ，供react js调用
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Receives the results of the three service requests; the tag says which, and result is cast
     * to the entity type for that tag. statusCode is not read. A null result stops the chain with
     * the dialog dismissed, and any exception thrown here or in the launch methods it calls is
     * caught, printed and ends in dismissDialog.
     */
    @Override
    public void dataCallBack(Object tag, int statusCode, Object result) {

        try {
            switch ((Integer) tag) {
                case HttpTagUtil.GET_SCHEDULE_DETAIL:
                    if (result != null) {
                        ScheduleDetailCallbackEntity scheduleDetailCallbackEntity = (ScheduleDetailCallbackEntity) result;

                        detailEntity = scheduleDetailCallbackEntity.getData();
                        if (detailEntity != null) {

                            // Program for the audio player: name, grade and first image come from
                            // the detail properties, intro is empty, and the second image repeats
                            // image1.
                            oldProgram = new Program();

                            oldProgram.setGrade(detailEntity.getProperties().getGrade());
                            oldProgram.setProgramId(programId);
                            oldProgram.setName(detailEntity.getProperties().getName());

                            oldProgram.setImage1(detailEntity.getProperties().getImage1());
                            oldProgram.setIntro("");
                            oldProgram.setImage2(detailEntity.getProperties().getImage1());

                            // Reset for each course so the value of an earlier course does not
                            // carry over.
                            isSupport = false;
                            if (detailEntity.getProperties() != null && detailEntity.getProperties().getSupports() != null) {
                                for (int i = 0; i < detailEntity.getProperties().getSupports().size(); i++) {
                                    // Example: supports ["Web", "mobile"] sets isSupport on the
                                    // second entry, as the match ignores case; ["Web", "iOS"]
                                    // leaves it false.
                                    if ("Android".equalsIgnoreCase(detailEntity.getProperties().getSupports().get(i)) || "Offline".equalsIgnoreCase(detailEntity.getProperties().getSupports().get(i)) || "Mobile".equalsIgnoreCase(detailEntity.getProperties().getSupports().get(i))) {
                                        isSupport = true;
                                        break;
                                    }
                                }
                            }

                            // SCORM courses fetch chapters through the service callback; other
                            // courses fetch the web and voice lists through their own handlers,
                            // whose last onFinish calls checkIsCanStudy.
                            if (detailEntity.isScorm()) {
                                // 1表示是scorm课程
                                type = 1;
                                loadChapters();// 获取数据
                            } else {
                                // 2表示老课程
                                type = 2;
                                getCourseScheduleWeb();
                            }
                        } else {
                            dismissDialog();
                        }

                    } else {
                        dismissDialog();
                    }


                    break;
                case HttpTagUtil.GET_SCORM_CHAPTERS:
                    if (result != null) {
                        ScormChapterCallbackEntity scormChapterCallbackEntity = (ScormChapterCallbackEntity) result;
                        // Cleared first so chapters of an earlier course do not stay ahead of this
                        // course's chapters.
                        scormChapterData.clear();
                        scormChapterData.addAll(scormChapterCallbackEntity.getData());
                        // The check runs only after the chapters are stored, because the launch
                        // methods read scormChapterData.
                        checkIsCanStudy();

                    } else {
                        dismissDialog();
                    }
                    break;
                case HttpTagUtil.CHECK_IS_CAN_STUDY:
                    // Dismissed before any launch; the launch methods dismiss again, which does
                    // nothing more.
                    dismissDialog();
                    if (result != null) {
                        RemarkEntity status = (RemarkEntity) result;
                        // Only a remark of "OK", in any case, lets study continue. Any other
                        // remark goes to showStudyError with the remark and detail.
                        if ("OK".equalsIgnoreCase(status.getRemark())) {
                            // A course without Android, Offline or Mobile support stops here with
                            // the error toast; break leaves the switch before any launch.
                            if (!isSupport) {
                                String url = ServerRestClient.SERVER_URL + "/app/help.jsp?name=android_help";
                                String content = "该课程是电脑端课程，请在帮助信息查看如何在线学习";
                                showStudyError(content, url);
                                break;
                            }

                            // Mode and course kind together choose one of four launch methods.
                            if (isContinueStudy) {
                                if (type == 1) {
                                    // scorm课程学习
                                    continueScormStudy();
                                } else if (type == 2) {
                                    // 老课程学习
                                    continueNormalStudy();
                                }
                            } else {
                                if (type == 1) {
                                    // scorm课程学习
                                    goScormChapter();
                                } else if (type == 2) {
                                    // 老课程学习
                                    goNormalChapter();
                                }
                            }

                        } else {
                            dismissDialog();

                            showStudyError(StringUtil.formatString(status.getRemark()), StringUtil.formatString(status.getDetail()));
                        }
                    }
                    break;

                default:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }

    }

    /**
     * Shows the same short toast for every caller; content and url do not change what is shown.
     */
    private void showStudyError(String content, final String url) {
        Toast.makeText(getReactApplicationContext(), "该课程只能在电脑端学习！", Toast.LENGTH_SHORT).show();
    }


    /**
     * 打开老课程
     */
    private void goNormalChapter() {

        dismissDialog();

        // Registers the course with the server before normalData is indexed, so it runs even when
        // chapterPosition turns out to be out of range.
        addCourse();

        Schedule schedule = normalData.get(chapterPosition);
        int support = schedule.getSupport();
        // support holds a ScheduleType ordinal set while parsing; online opens the browser, voice
        // the audio player with oldProgram, offline the file player, and any other value opens
        // nothing.
        if (ScheduleType.SCHEDULE_TYPE_ONLINE.ordinal() == support) {
            Intent intent = new Intent(getCurrentActivity(), CourseDetailPlayBrowserActivity.class);
            intent.putExtra(CourseDetailPlayBrowserActivity.INTENT_KEY_SCHEDULE, schedule);
            getCurrentActivity().startActivity(intent);
        } else if (ScheduleType.SCHEDULE_TYPE_VOICE.ordinal() == support) {
            Intent intent = new Intent(getCurrentActivity(), AudioPlayerActivity.class);
            intent.putExtra(AudioPlayerActivity.INTENT_KEY_SCHEDULE, schedule);
            intent.putExtra(AudioPlayerActivity.INTENT_KEY_PROGRAM, oldProgram);
            getCurrentActivity().startActivity(intent);
        } else if (ScheduleType.SCHEDULE_TYPE_OFFLINE.ordinal() == support) {
            Intent intent = new Intent(getReactApplicationContext(), CoursePlayActivity.class);
            intent.putExtra(CoursePlayActivity.INTENT_KEY_SCHEDULE, schedule);
            getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * 初始化 SCORM课程
     */
    private void goScormChapter() {
        dismissDialog();
        Intent intent = new Intent(getCurrentActivity(), ScormWebActivity.class);
        // Read before the support check, so an out-of-range chapterPosition throws even for an
        // unsupported course.
        ScormChapterEntity scorm = scormChapterData.get(chapterPosition);

        if (!isSupport) {
            String url = ServerRestClient.SERVER_URL + "/app/help.jsp?name=android_help";
            String content = "该课程是电脑端课程，请在帮助信息查看如何在线学习";
            showStudyError(content, url);
        } else {
            // Only an exact "NO" blocks the chapter; any other value, including null, opens it.
            if ("NO".equals(scorm.getAllow())) {
                Toast.makeText(getReactApplicationContext(), "该章节禁止观看", Toast.LENGTH_LONG).show();
            } else {
                String url = scorm.getAndroidUrl();
                intent.putExtra("programId", programId);
                intent.putExtra("url", url);
                // Same three extras, under the same keys, as continueScormStudy sends.
                intent.putExtra("oritation", scorm.getOrientation());
                Log.e("oritation", "===========oritation:" + scorm.getOrientation());
                getCurrentActivity().startActivity(intent);
            }
        }
    }

    /**
     * 继续学习 SCORM课程
     */
    private void continueScormStudy() {
        dismissDialog();
        try {
            Intent intent = new Intent(getCurrentActivity(), ScormWebActivity.class);
            // Defaults to the first chapter, so when every chapter is FINISHED the course reopens
            // from chapter 0. An empty list throws here into the catch below and nothing opens;
            // the dialog is already dismissed.
            ScormChapterEntity scorm = scormChapterData.get(0);

            // Example: statuses FINISHED, FINISHED, STARTED pick index 2. The match is
            // case-sensitive, and a null status throws into the catch.
            for (int i = 0; i < scormChapterData.size(); i++) {
                if (!scormChapterData.get(i).getStatus().equals("FINISHED")) {
                    scorm = scormChapterData.get(i);
                    break;
                }
            }
            String url = scorm.getAndroidUrl();
            intent.putExtra("programId", programId);
            intent.putExtra("url", url);
            intent.putExtra("oritation", scorm.getOrientation());
            getCurrentActivity().startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 继续学习老课程
     */
    public void continueNormalStudy() {
        dismissDialog();
        try {
            // Resume always opens the first item: the first supported web item, or the first voice
            // item when the web list gave none. An empty list throws into the catch below and
            // nothing opens.
            Schedule schedule = normalData.get(0);

            // Called after get(0), so an empty list sends no addCourse request.
            addCourse();
            int support = schedule.getSupport();
            if (ScheduleType.SCHEDULE_TYPE_ONLINE.ordinal() == support) {
                Intent intent = new Intent(getCurrentActivity(), CourseDetailPlayBrowserActivity.class);
                intent.putExtra(CourseDetailPlayBrowserActivity.INTENT_KEY_SCHEDULE, schedule);
                getCurrentActivity().startActivity(intent);
            } else if (ScheduleType.SCHEDULE_TYPE_VOICE.ordinal() == support) {
                Intent intent = new Intent(getCurrentActivity(), AudioPlayerActivity.class);
                intent.putExtra(AudioPlayerActivity.INTENT_KEY_SCHEDULE, schedule);
                intent.putExtra(AudioPlayerActivity.INTENT_KEY_PROGRAM, oldProgram);
                getCurrentActivity().startActivity(intent);
            } else if (ScheduleType.SCHEDULE_TYPE_OFFLINE.ordinal() == support) {
                Intent intent = new Intent(getCurrentActivity(), CoursePlayActivity.class);
                intent.putExtra(CoursePlayActivity.INTENT_KEY_SCHEDULE, schedule);
                getCurrentActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the old-course schedule in two requests: this web list, then from onFinish the voice
     * list, whose onFinish runs the permission check.
     */
    private void getCourseScheduleWeb() {
        // Emptied before the request, so a failed web list leaves no entries of an earlier course.
        normalData.clear();
        ServerRestClient.getWebSchedule(programId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = Utils.getResponseString(responseBody);
                Utils.logDebug("***get schedule success=" + data);
                // A body reading "false", in any case, adds nothing to normalData.
                if (data.equalsIgnoreCase("false")) {
                    dismissDialog();

                } else {
                    try {
                        // The voice request appends after these entries. An index from
                        // gotoChapter therefore counts web items first, then voice items.
                        Log.e("", "=========老课程列表：" + data);
                        JSONObject jsonObject = new JSONObject(data);
                        // A missing or mistyped items key throws into the catch below; entries
                        // added before a failure stay in normalData.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectItem = (JSONObject) jsonArray.get(i);
                            Schedule schedule = new Schedule();
                            if (jsonObjectItem.has("id"))
                                schedule.setScheduleID(jsonObjectItem.getString("id"));
                            if (jsonObjectItem.has("parentId"))
                                schedule.setProgramID(jsonObjectItem.getString("parentId"));

                            String offlineUrl = "";
                            String onlineUrl = "";
                            // Starts as not supported, so an item with no properties, no supports,
                            // or android support but no androidUrl is dropped below.
                            int support = ScheduleType.SCHEDULE_TYPE_NOT_SUPPORT.ordinal();
                            if (jsonObjectItem.has("properties")) {
                                JSONObject jsonObjectProperties = (JSONObject) jsonObjectItem.get("properties");
                                if (jsonObjectProperties.has("name"))
                                    schedule.setName(jsonObjectProperties.getString("name"));

                                if (jsonObjectProperties.has("orientation"))
                                    schedule.setLandscape(jsonObjectProperties.getString("orientation").equals("Landscape"));

                                if (jsonObjectProperties.has("gamedSchedule"))
                                    schedule.setGame(jsonObjectProperties.getBoolean("gamedSchedule"));

                                if (jsonObjectProperties.has("supports")) {
                                    // Lowercased so the contains checks match any case; android is
                                    // tested first, then offline, then voice.
                                    String supports = jsonObjectProperties.getString("supports").toLowerCase();
                                    Utils.logDebug("***supports =" + supports);

                                    if (jsonObjectProperties.has("androidUrl")) {
                                        onlineUrl = jsonObjectProperties.getString("androidUrl");
                                    }

                                    if (jsonObjectProperties.has("offlineUrl")) {
                                        offlineUrl = jsonObjectProperties.getString("offlineUrl");
                                    }
                                    // Example: supports "Android,Voice" with androidUrl ending
                                    // .mp3 gives VOICE; ending .zip gives OFFLINE with the online
                                    // URL cleared; ending .mp4 gives OFFLINE and keeps it; a page
                                    // URL gives ONLINE. The suffix checks are case-sensitive,
                                    // since the URL is not lowercased.
                                    if (supports.contains("android")) {
                                        if (jsonObjectProperties.has("androidUrl") && onlineUrl != null) {
                                            if (onlineUrl.endsWith(".zip")) {
                                                onlineUrl = "";
                                                support = ScheduleType.SCHEDULE_TYPE_OFFLINE.ordinal();
                                            } else if (onlineUrl.endsWith(".mp3")) {
                                                support = ScheduleType.SCHEDULE_TYPE_VOICE.ordinal();
                                            } else if (onlineUrl.endsWith(".mp4")) {
                                                support = ScheduleType.SCHEDULE_TYPE_OFFLINE.ordinal();
                                            } else {
                                                support = ScheduleType.SCHEDULE_TYPE_ONLINE.ordinal();
                                            }
                                        }
                                    } else if (supports.contains("offline")) {
                                        // Offline or voice support without android keeps whatever
                                        // URLs were read above.
                                        support = ScheduleType.SCHEDULE_TYPE_OFFLINE.ordinal();
                                    } else if (supports.contains("voice")) {
                                        support = ScheduleType.SCHEDULE_TYPE_VOICE.ordinal();
                                    } else {
                                        support = ScheduleType.SCHEDULE_TYPE_NOT_SUPPORT.ordinal();
                                        offlineUrl = "";
                                        onlineUrl = "";
                                    }

                                }
                            }
                            schedule.setSupport(support);
                            // fileUrl takes offlineUrl and the online URL takes androidUrl; either
                            // may be empty.
                            schedule.setFileUrl(offlineUrl);
                            schedule.setOnlineUrl(onlineUrl);
                            // Items not supported are not added, so chapterPosition
                            // never points at one of them.
                            if (support != ScheduleType.SCHEDULE_TYPE_NOT_SUPPORT.ordinal()) {
                                // getState returns 0 for every schedule.
                                schedule.setState(getState(schedule));
                                normalData.add(schedule);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissDialog();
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
                // onFinish runs after onSuccess or onFailure, so the voice list is always
                // requested next, even when the web list failed or came back as "false". Its items
                // are appended to the web items of this course, if any.
                getCourseScheduleSound();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(getReactApplicationContext(), "网络错误，请稍后再试");
                dismissDialog();
            }
        });
    }

    /**
     * Appends voice items to normalData after the web items, then from onFinish runs the
     * permission check, which runs even when this list failed or came back as "false".
     */
    private void getCourseScheduleSound() {

        ServerRestClient.getSoundSchedule(programId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = Utils.getResponseString(responseBody);
                Utils.logDebug("***get voice schedule success=" + data);
                // The toast reports a failed list, but onFinish still calls checkIsCanStudy, which
                // can open web items already in normalData.
                if (data.equalsIgnoreCase("false")) {
                    dismissDialog();
                    Utils.showToast(getReactApplicationContext(), "获取课程列表失败，请重试！");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray jsonArray = (JSONArray) jsonObject.get("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectItem = (JSONObject) jsonArray.get(i);
                            Schedule schedule = new Schedule();

                            String file = "";
                            if (jsonObjectItem.has("id"))
                                schedule.setScheduleID(jsonObjectItem.getString("id"));

                            if (jsonObjectItem.has("properties")) {
                                JSONObject jsonObjectProperties = (JSONObject) jsonObjectItem.get("properties");
                                if (jsonObjectProperties.has("name"))
                                    schedule.setName(jsonObjectProperties.getString("name"));

                                if (jsonObjectProperties.has("file"))
                                    file = jsonObjectProperties.getString("file");

                            }
                            if (jsonObjectItem.has("parentId"))
                                schedule.setProgramID(jsonObjectItem.getString("parentId"));
                            // Every voice item is kept as VOICE, unlike web items, so none are
                            // filtered out.
                            int support = ScheduleType.SCHEDULE_TYPE_VOICE.ordinal();
                            // Default URL joins the server address, the file path and the file
                            // property; with no file it ends at the path's slash. A url property
                            // replaces it below.
                            String fileUrl = ServerRestClient.SERVER_URL + "/service/rest/tk.File/" + file;
                            if (jsonObjectItem.has("properties")) {
                                JSONObject jsonObjectProperties = (JSONObject) jsonObjectItem.get("properties");
                                if (jsonObjectProperties.has("url"))
                                    fileUrl = jsonObjectProperties.getString("url");
                            }

                            schedule.setSupport(support);
                            schedule.setOnlineUrl(fileUrl);
                            // Both URLs are the same for voice items.
                            schedule.setFileUrl(fileUrl);

                            schedule.setState(getState(schedule));
                            normalData.add(schedule);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissDialog();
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
                // Runs after success or failure, so the permission check always follows, and its
                // callback dismisses the dialog.
                checkIsCanStudy();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissDialog();
                Utils.showToast(getReactApplicationContext(), "网络错误，请稍后再试");
            }
        });
    }

    /**
     * Every schedule gets state 0; the argument is not read.
     */
    private int getState(Schedule schedule) {
        return 0;
    }

    /**
     * Posts {"entityId": programId} to the server. Nothing waits on its reply: success only logs
     * the body, and failure or an exception while building the request prints the error and
     * dismisses the dialog, which the callers have already done.
     */
    private void addCourse() {
        JSONObject holder = new JSONObject();
        try {
            // A put failure is only printed, and the request is still sent with whatever holder
            // contains.
            holder.put("entityId", programId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            ServerRestClient.addCourse(holder, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String data = Utils.getResponseString(responseBody);
                    Utils.logDebug("***add course success=" + data);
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
                    error.printStackTrace();
                    dismissDialog();

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dismissDialog();
        } catch (JSONException e) {
            e.printStackTrace();
            dismissDialog();
        }
    }
}
