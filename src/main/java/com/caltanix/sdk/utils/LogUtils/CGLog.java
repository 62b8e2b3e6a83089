package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Level and destination of the SDK's log beans; their names are what the beans store and LogUtil reads.
 */
public class CGLog implements Proguard {

    public enum LogLevel implements Proguard {
        v, d, w, e, m
    }

    public enum LogType implements Proguard {
        rum
    }
}
