/*
 * Device info and screen state come back as JSON; opening an app or browser returns null on
 * success, otherwise the error.
 */
package com.caltanix.sdk.protocol.impl;

import android.app.Activity;

import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonObject;

public interface CGSWebViewBridgeDeviceProtocol {
    JsonObject getDeviceInfoWithResponseCallback(Activity activity);

    JsonObject getScreenStateWithResponseCallback(Activity activity);

    CGSWebError openAppWithJSONParam(Activity activity, String param);

    CGSWebError openWebBrowserWithJSONParam(Activity activity, String param);
}
