/*
 * Reports a finished result as a path plus an info string.
 */
package com.dalnetra.reversevideoeffect.storage;

public interface ResultCallback {
    public void onResult(String path, String info);
}
