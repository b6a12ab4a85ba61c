/*
 * Fetches the getScormProgram reply for a program and person and delivers it, parsed into a
 * ScormChapterCallbackEntity, to the callback. get builds the URL and starts the request through
 * HttpClientUtils with this object as listener. requestComplete parses the response text and
 * forwards the model with the tag and status code.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.ScormChapterCallbackEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class GetScormChapterService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "GetScormChapterService";
    private Integer mTag;
    private String lastUrl1 = "/interface/carFactory.jsp?method=getScormProgram&programId=";
    private String lastUrl2 = "&personId=";

    private HttpAsyncResultInterface callback;

    public GetScormChapterService(Context context, Integer mTag,
                                  HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    public void get(String personId, String programId) {
        try {
            // The order is reversed here: programId comes first, so get("12", "7") yields
            // ...getScormProgram&programId=7&personId=12, even though get takes personId first.
            String url = ServerRestClient.SERVER_URL + lastUrl1 + programId + lastUrl2 + personId;
            Log.e(TAG, "===========获取Scorm章节列表url: " + url);
            HttpClientUtils client = new HttpClientUtils();
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            // Failures while starting the request are printed and swallowed; get still returns
            // normally.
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

    private ScormChapterCallbackEntity parse(String jsonResult) {
        ScormChapterCallbackEntity model = null;
        try {
            Log.e(TAG, "==========获取Scorm章节列表：" + jsonResult);
            // Unreadable or empty JSON leaves model null, and that null is passed to dataCallBack.
            model = new Gson().fromJson(jsonResult, ScormChapterCallbackEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
