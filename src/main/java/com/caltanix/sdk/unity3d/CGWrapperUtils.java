/*
 * Holds the JSON key names that the Unity wrappers use to build messages, plus two helpers.
 * runInMain posts work to the Android main thread. UnitSendMessage logs a JSON string and forwards
 * it to a given Unity callback.
 */
package com.caltanix.sdk.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

import java.util.Locale;

public class CGWrapperUtils {

    private static final String TAG = "CGWrapperUtils";

    /**
     * These keys are public static but not final, so reassigning one changes the key for every
     * wrapper that reads it afterwards.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String CODE = "code";
    public static String ERROR = "error";
    public static String MESSAGE = "message";

    public static String EXTRA = "extra";
    public static String NAME = "name";
    public static String EMAIL = "email";
    public static String SESSION = "session";
    public static String FPID = "fpid";

    public static String SOCIAL_DETAIL = "social_detail";

    public static String ISBIND = "isbind";
    public static String AMOUNT = "amount";
    public static String PROVIDER_ORDER_ID = "provider_order_id";
    public static String THROUGH_CARGO = "through_cargo";
    public static String PAYLOAD = "payload";
    public static String PRODUCT_ID = "product_id";

    public static String ADVERTISING_PLATFORM = "ad_platform";
    public static String ADVERTISING_FUNCTION = "ad_duty";
    public static String AD_INCOMME_DATA = "ad_incomme_data";
    public static String AD_UNIT_ID = "adunitId";

    public static String SHORT_LINK = "shortLink";



    public static void runInMain(Runnable runnable){
        // Creates a Handler on the main looper each time. The runnable runs later on the main
        // thread, even when the caller is already there, so the caller never waits for it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs on the caller's thread, which the log records. With a null callback the message is only
     * logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callBack, String jsonMessage){
        LogUtil.terminal(LogUtil.LogType.d, null, TAG , String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", jsonMessage,Thread.currentThread().getName()));
        if(callBack != null){
            callBack.onCommonResult(jsonMessage);
        }
    }

}
