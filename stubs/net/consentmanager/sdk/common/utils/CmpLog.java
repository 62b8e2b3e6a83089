// Plain stand-in for consentmanager's CmpLog (a consent service, not rebuilt): the service's own log, quiet unless a level is set.
package net.consentmanager.sdk.common.utils;

import android.util.Log;

public class CmpLog {
    public static final CmpLog INSTANCE = new CmpLog();
    private static final String TAG = "CmpManager";

    private int logLevel = Log.ASSERT;

    private CmpLog() {
    }

    /**
     * @param logLevel the lowest android.util.Log priority written
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void d(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
