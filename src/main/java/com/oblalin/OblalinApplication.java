package com.oblalin;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import io.rong.imkit.RongIM;

/**
 * Sets up the IM layer, its listeners and push once, before any screen starts.
 */
public class OblalinApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RongIM.init(this);
        RongCloudEvent.init(this);
        JPushInterface.init(this);
    }
}
