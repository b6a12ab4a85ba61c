/*
 * Delivers a finished request's tag, status code and parsed result.
 */
package com.misarex.baicelearning.request;

public interface HttpAsyncResultInterface {
    public void dataCallBack(Object tag, int statusCode, Object result);
}
