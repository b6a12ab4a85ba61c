/*
 * Asks the server whether a person may study a program. check appends personId and programId to
 * the getIsCanStudy query on ServerRestClient.SERVER_URL and hands the URL to a fresh
 * HttpClientUtils, with this object as the completion listener. requestComplete parses the reply
 * into a RemarkEntity and forwards it to the callback with the tag and status code it was given.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.RemarkEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class CheckIsCanStudyService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "CheckIsCanStudyService";
    private Integer mTag;
    private String url1 = "/interface/carFactory.jsp?method=getIsCanStudy&personId=";
    private String url2 = "&programId=";

    private HttpAsyncResultInterface callback;

    public CheckIsCanStudyService(Context context, Integer mTag,
                                  HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    /**
     * 判断当前学员能否学习
     *
     * @param personId
     * @param programId
     */
    public void check(String personId, String programId) {
        try {
            // For personId "12" and programId "7" the URL ends in
            // getIsCanStudy&personId=12&programId=7; a null id becomes the text null.
            String url = ServerRestClient.SERVER_URL + url1 + personId + url2 + programId;
            Log.e(TAG, "==========判断是否能学习URL：" + url);
            // A new client is created on every call, so repeated checks never share a client
            // object.
            HttpClientUtils client = new HttpClientUtils();
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestComplete(Object tag, int statusCode, Object saveFilePath, Object responseText,
                                boolean isSuccess) {
        // responseText is parsed as the response body whether or not the request succeeded; a null
        // responseText throws NullPointerException here.
        callback.dataCallBack(tag, statusCode, parse(responseText.toString()));
    }

    /**
     * Returns null instead of throwing when Gson cannot read jsonResult, so the result passed to
     * dataCallBack must be null-checked.
     */
    private RemarkEntity parse(String jsonResult) {
        RemarkEntity model = null;
        try {
            Log.e(TAG, "==========判断是否能学习：" + jsonResult);
            model = new Gson().fromJson(jsonResult, RemarkEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
