/*
 * Static entry point for the consent screen, forwarding each call to one shared CGInnerPeresenter
 * created at class load. Showing the view is posted to the main looper, so that work runs on the
 * main thread whichever thread calls it. The status lookup and the size setting run directly on
 * the calling thread, and the size call passes in the context that ContextConstantUtils reports as
 * active.
 */
package com.caltanix.sdk.consent;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

public class CGConsentManager {
    final protected static String FUNC_TAG = "[CG-CMP-FUNC]";
    final protected static String LOG_TAG = "CGConsentManager";
    private static CGInnerPeresenter peresenter = new CGInnerPeresenter();

    /**
     * 获取 CMP的PurposeId对应的同意状态
     */
    public static JSONObject getAllCmpPurposeIdStatus() {
        return peresenter.getAllCmpPurposeIdStatus();
    }

    /**
     * 展示 SDK内部ConsentView 页面
     *
     * @param callback 展示结果回调
     * */
    public static void ShowCMPConsentView(final ICMPCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " call ShowCMPConsentView");
        // Returns at once; the callback is only handed to the presenter later, when the posted
        // task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                peresenter.showCmpUI(callback);
            }
        });
    }

    /**
     * 设置ConsentView展示样式 网页界面展示区域的浮层大小
     *
     * @param widthRatio 界面展示区域的浮层 占屏幕（宽）的比例值
     * @param heightRatio 界面展示区域的浮层 占屏幕 （高）的比例值
     */
    public static void setCMPConsentViewSize(float widthRatio, float heightRatio) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " call setCMPConsentViewSize");
        peresenter.setCMPConsentViewSize(ContextConstantUtils.getActiveContext(), widthRatio, heightRatio);
    }

}
