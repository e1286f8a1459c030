/*
 * Application subclass that calls AdSdkInit.install with itself right after the base context is
 * attached, before onCreate runs.
 */
package com.lemon.prajna.loan;

import android.app.Application;
import android.content.Context;

import base.support.startup.AdSdkInit;

public class MMUApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AdSdkInit.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
