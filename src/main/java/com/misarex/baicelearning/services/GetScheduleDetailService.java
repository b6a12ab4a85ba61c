/*
 * Fetches the getProgram reply for a person and program and delivers it, parsed into a
 * ScheduleDetailCallbackEntity, to the callback. get joins SERVER_URL, the query and both ids into
 * a URL and starts the request through a new HttpClientUtils with this object as listener.
 * requestComplete later parses the response text and forwards the model with the tag and status
 * code.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.ScheduleDetailCallbackEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class GetScheduleDetailService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "GetStoreHomeDataService";
    private Integer mTag;

    private String lastUrl1 = "/interface/carFactory.jsp?method=getProgram&personId=";
    /**
     * Joined after personId, so ids 12 and 7 give ...method=getProgram&personId=12&programId=7.
     */
    private String lastUrl2 = "&programId=";

    private HttpAsyncResultInterface callback;

    public GetScheduleDetailService(Context context, Integer mTag,
                                    HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    public void get(String personId, String programId) {
        try {
            // Ids are not URL encoded, and null becomes the text "null".
            String url = ServerRestClient.SERVER_URL + lastUrl1
                    + personId + lastUrl2 + programId;
            Log.e("========课程详情参数url：", "=========url" + url);
            HttpClientUtils client = new HttpClientUtils();
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            // Errors raised here are only printed; get returns normally and gives the caller no
            // error.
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

    private ScheduleDetailCallbackEntity parse(String jsonResult) {
        ScheduleDetailCallbackEntity model = null;
        try {
            Log.e(TAG, "==========获取课程详情：" + jsonResult);
            // A body Gson cannot parse is caught and model stays null, so the callback may receive
            // null.
            model = new Gson().fromJson(jsonResult, ScheduleDetailCallbackEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
