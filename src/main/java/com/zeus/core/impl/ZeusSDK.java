/*
 * Holds process-wide SDK state in one eagerly created singleton: the context set by init and a
 * boolean flag that callers set and read back.
 */
package com.zeus.core.impl;

import android.content.Context;

/**
 * SDK 内部状态：上下文与是否需要探测已安装的商店
 */
public class ZeusSDK {

    private static final ZeusSDK instance = new ZeusSDK();

    private Context context;
    /**
     * Starts false; it keeps its last value for as long as the singleton lives.
     */
    private boolean needPackage;

    public static ZeusSDK getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isNeedPackage() {
        return needPackage;
    }

    public void setNeedPackage(boolean needPackage) {
        this.needPackage = needPackage;
    }
}
