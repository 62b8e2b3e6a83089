/*
 * Writes a debug message through LogUtil.terminal with type d.
 */
package com.caltanix.sdk.webviewutil;

import com.caltanix.sdk.utils.LogUtil;

public class CGSWebViewLogUtil {

    public static void logD(String tag, String msg) {
        LogUtil.terminal(LogUtil.LogType.d, tag, msg);
    }
}
