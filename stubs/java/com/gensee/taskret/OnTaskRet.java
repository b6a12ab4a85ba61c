// Stand-in for the Gensee live-class SDK's OnTaskRet: the result of a request to the room.
package com.gensee.taskret;

public interface OnTaskRet {
    void onTaskRet(boolean ret, int retCode, String desc);
}
