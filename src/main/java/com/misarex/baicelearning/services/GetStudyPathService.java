/*
 * Requests getTrainPathByPersonId for one person and delivers the reply, parsed by Gson into a
 * StudyPathCallbackEntity, to the callback. get appends personId to the query on SERVER_URL and
 * starts the request with this object as listener. requestComplete forwards the parsed model with
 * whatever tag and status code it receives.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.StudyPathCallbackEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class GetStudyPathService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "GetStoreHomeDataService";
    private Integer mTag;

    private String lastUrl = "/interface/carFactory.jsp?method=getTrainPathByPersonId&personId=";

    private HttpAsyncResultInterface callback;

    public GetStudyPathService(Context context, Integer mTag,
                                 HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    public void get(String personId) {
        try {
            // personId "12" gives SERVER_URL +
            // "/interface/carFactory.jsp?method=getTrainPathByPersonId&personId=12".
            String url = ServerRestClient.SERVER_URL + lastUrl
                    + personId;
            Log.e("学习路径列表", "========学习路径列表参数：" + url);
            HttpClientUtils client = new HttpClientUtils();
            // A fresh HttpClientUtils is made on each call, and mTag is passed along as the
            // request's tag.
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            // Exceptions are only printed, so get reports no failure to its caller.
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

    private StudyPathCallbackEntity parse(String jsonResult) {
        StudyPathCallbackEntity model = null;
        try {
            Log.e(TAG, "==========学习路径列表：" + jsonResult);
            // On malformed JSON the exception is caught and model remains null, which the callback
            // then receives.
            model = new Gson().fromJson(jsonResult, StudyPathCallbackEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
