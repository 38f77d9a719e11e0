/*
 * Keeps one shared instance that stores the activity given to init and passes it on as the ZeusSDK
 * context.
 */
package com.zeus.core.api;

import android.app.Activity;

import com.zeus.core.impl.ZeusSDK;

/**
 * SDK 对外入口，游戏在 Activity 中调用 init
 */
public class ZeusPlatform {

    private static final ZeusPlatform instance = new ZeusPlatform();

    private Activity activity;

    public static ZeusPlatform getInstance() {
        return instance;
    }

    /**
     * Calling init again replaces the stored activity and the SDK context.
     */
    public void init(Activity activity) {
        this.activity = activity;
        ZeusSDK.getInstance().init(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
