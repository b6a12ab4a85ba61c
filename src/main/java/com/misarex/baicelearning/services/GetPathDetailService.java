/*
 * Requests getTrainPathDetailByPersonId for a person and category and delivers the reply, parsed
 * into a PathDetailCallbackEntity, to the callback. get builds the URL from SERVER_URL and both
 * ids, then starts it through HttpClientUtils with this object as listener. requestComplete runs
 * later with the response text and forwards the parsed model with the tag and status code.
 */
package com.misarex.baicelearning.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.misarex.baicelearning.model.PathDetailCallbackEntity;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.request.HttpAsyncResultInterface;
import com.misarex.baicelearning.request.HttpAsyncTaskInterface;
import com.misarex.baicelearning.request.HttpClientUtils;

public class GetPathDetailService implements HttpAsyncTaskInterface {
    private Context context;
    private String TAG = "GetPathDetailService";
    private Integer mTag;
    private String url1 = "/interface/carFactory.jsp?method=getTrainPathDetailByPersonId&personId=";
    /**
     * The second parameter is categoryId, not programId as in the other services, so ids 12 and 5
     * give ...personId=12&categoryId=5.
     */
    private String url2 = "&categoryId=";
    private HttpAsyncResultInterface callback;

    public GetPathDetailService(Context context, Integer mTag,
                                HttpAsyncResultInterface callback) {
        this.context = context;
        this.mTag = mTag;
        this.callback = callback;
    }

    /**
     * 获取学习路径详情
     * @param personId
     * @param categoryId
     */
    public void get(String personId, String categoryId) {
        try {
            String url = ServerRestClient.SERVER_URL + url1
                    + personId + url2 + categoryId;
            Log.e("学习路径列表", "========学习路径列表参数：" + url);
            HttpClientUtils client = new HttpClientUtils();
            client.get(context, mTag, url, null, this);
        } catch (Exception e) {
            // A failure while starting the request is only printed; get gives the caller no sign
            // of it.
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

    private PathDetailCallbackEntity parse(String jsonResult) {
        PathDetailCallbackEntity model = null;
        try {
            Log.e(TAG, "==========学习路径列表：" + jsonResult);
            // Gson leaves model null on malformed or empty JSON, and that null is what
            // dataCallBack receives.
            model = new Gson().fromJson(jsonResult, PathDetailCallbackEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
