/*
 * Calls the createLogForScorm method on the server for a person and program and returns the reply
 * through a callback. get concatenates SERVER_URL, the query and both ids, then starts the request
 * with this object as listener. requestComplete parses the body into a BaseEntity and forwards it
 * with the tag and status code.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.BaseEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class CountPlayNumService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "CompleteChapterStudyService";
    private Integer mTag;
    private String lastUrl1 = "/interface/carFactory.jsp?method=createLogForScorm&personId=";
    private String lastUrl2 = "&programId=";

    private HttpAsyncResultInterface callback;

    public CountPlayNumService(Context context, Integer mTag,
                               HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    public void get(String personId, String programId) {
        try {
            // Example: personId 12 and programId 7 produce
            // ...method=createLogForScorm&personId=12&programId=7.
            String url = ServerRestClient.SERVER_URL + lastUrl1 + personId
                    + lastUrl2 + programId;
            HttpClientUtils client = new HttpClientUtils();
            // mTag goes along with the request; requestComplete passes on whatever tag it receives
            // without checking it.
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestComplete(Object tag, int statusCode, Object saveFilePath, Object responseText,
                                boolean isSuccess) {
        // Parses responseText regardless of isSuccess; a null responseText throws
        // NullPointerException.
        callback.dataCallBack(tag, statusCode, parse(responseText.toString()));
    }

    private BaseEntity parse(String jsonResult) {
        BaseEntity model = null;
        try {
            Log.e(TAG, "==========记录SCORM课件章节播放次数：" + jsonResult);
            // Parse errors are caught and printed, so a malformed body reaches the callback as
            // null rather than as an exception.
            model = new Gson().fromJson(jsonResult, BaseEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
