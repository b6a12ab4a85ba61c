package com.misarex.baicelearning.request;

public interface HttpAsyncTaskInterface {
    /**
     * Negative, so it never equals an HTTP status code.
     */
    public final static int DISMISS_CODE = -100;

    /**
     * The services here read responseText and do not look at isSuccess or
     * saveFilePath.
     */
    public void requestComplete(Object tag, int resultCode, Object saveFilePath,
                                Object responseText, boolean isSuccess);

}
