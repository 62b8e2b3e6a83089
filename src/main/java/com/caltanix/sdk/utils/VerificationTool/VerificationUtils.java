package com.caltanix.sdk.utils.VerificationTool;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

/**
 * Integration check mode: a game started with a "sdk_check_settings..." intent data string
 * turns it on; the SDK then logs everything and echoes its results under the tags below.
 */
public class VerificationUtils {
    private static final String TAG = "VerificationUtils";
    private static final String BI_TAG = "VerificationUtils-BI";

    private static volatile boolean sdkVerifyCheckStart;
    private static String checkSettings;

    public static void staticCheckStart(String datastr, Activity activity) {
        checkSettings = datastr;
        sdkVerifyCheckStart = true;
        LogUtil.setLOG(true);
        LogUtil.terminal(LogUtil.LogType.w, null, TAG, String.format("verification started by %s: %s",
                activity.getClass().getName(), datastr));
    }

    public static boolean isSdkVerifyCheckStart() {
        return sdkVerifyCheckStart;
    }

    /**
     * Once the game id is known, switches the online debug logs on for a game under verification.
     */
    public static void checkOpenDebug() {
        if (!sdkVerifyCheckStart) {
            return;
        }
        LogUtil.setIsDebug(true);
        LogUtil.terminal(LogUtil.LogType.w, null, TAG, String.format("verification of game %s, settings: %s",
                ContextConstantUtils.getGameId(), checkSettings));
    }

    /**
     * @param status 1 for a success, 0 for a failure
     */
    public static void FunctionSendToPc(String key, String value, int status) {
        send(TAG, key, value, status);
    }

    public static void BiSendToPc(String key, String value, int status) {
        send(BI_TAG, key, value, status);
    }

    private static void send(String tag, String key, String value, int status) {
        if (!sdkVerifyCheckStart) {
            return;
        }
        LogUtil.terminal(status == 1 ? LogUtil.LogType.d : LogUtil.LogType.e, null, tag,
                String.format("[%s][%s] %s", key, status == 1 ? "success" : "fail", value));
    }
}
