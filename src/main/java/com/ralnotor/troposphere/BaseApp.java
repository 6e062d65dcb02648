/*
 * Keeps the running Application in a static field from onCreate on; getInstance returns null
 * before that.
 */
package com.ralnotor.troposphere;

import android.app.Application;

public class BaseApp extends Application {
    private static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
