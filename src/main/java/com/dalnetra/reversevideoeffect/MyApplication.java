/*
 * Application subclass that keeps the platform's default startup.
 */
package com.dalnetra.reversevideoeffect;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
