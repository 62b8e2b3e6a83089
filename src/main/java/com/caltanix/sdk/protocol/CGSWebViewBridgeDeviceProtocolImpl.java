/*
 * Answers a web page's device requests: device facts and screen state come back as JSON objects,
 * and other apps or the browser are opened from a JSON param. The open methods return null on
 * success and a CGSWebError otherwise. They check, in order, the param format, the required
 * fields, the activity and whether an activity could be started. Without an activity, the info
 * methods return only what needs none.
 */
package com.caltanix.sdk.protocol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDeviceProtocol;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Device answers for the page. openApp takes {"url": scheme link, "packageName": optional app to open},
 * openWebBrowser takes {"url": web address}.
 */
public class CGSWebViewBridgeDeviceProtocolImpl implements CGSWebViewBridgeDeviceProtocol {

    @Override
    public JsonObject getDeviceInfoWithResponseCallback(Activity activity) {
        JsonObject result = new JsonObject();
        // The default locale is read once, so language and country come from the same locale.
        Locale locale = Locale.getDefault();
        result.addProperty("os", DeviceUtils.getOsName());
        result.addProperty("osVersion", DeviceUtils.getOsVersion());
        result.addProperty("model", DeviceUtils.getDeviceName());
        result.addProperty("language", DeviceUtils.getLanguage(locale));
        result.addProperty("country", DeviceUtils.getCountry(locale));
        result.addProperty("timeZone", DeviceUtils.getCurrentTimeZone());
        // Entries that need a Context are left out when no activity is given.
        if (activity != null) {
            result.addProperty("deviceType", DeviceUtils.getDeviceType(activity));
            result.addProperty("networkType", SystemUtil.getNetworkType(activity));
            result.addProperty("packageName", activity.getPackageName());
            result.addProperty("appVersion", DeviceUtils.getGameVersionName(activity));
        }
        return result;
    }

    @Override
    public JsonObject getScreenStateWithResponseCallback(Activity activity) {
        JsonObject result = new JsonObject();
        // Without an activity the answer is an empty object.
        if (activity == null) {
            return result;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        result.addProperty("width", metrics.widthPixels);
        result.addProperty("height", metrics.heightPixels);
        result.addProperty("density", metrics.density);
        int orientation = CGSWebView.orientation;
        // 0 means CGSWebView has no orientation set, so the current configuration decides:
        // landscape gives 3, anything else 1.
        if (orientation == 0) {
            orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 1;
        }
        result.addProperty("orientation", orientation);
        // Notch data is optional: any failure reading or parsing it leaves safeArea out, while
        // width, height, density and orientation remain.
        try {
            result.add("safeArea", JsonParser.parseString(SystemUtil.getNotchParams(activity).toString()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public CGSWebError openAppWithJSONParam(Activity activity, String param) {
        JsonObject jsonObject;
        try {
            jsonObject = CGSWebJsonUtils.parserJsonObject(param);
        } catch (Exception e) {
            return CGSWebError.CGSWBErrorParamFormatInvalid;
        }
        // Either field may be missing, but not both; a missing field reads as empty.
        String url = jsonObject.has("url") ? jsonObject.get("url").getAsString() : "";
        String packageName = jsonObject.has("packageName") ? jsonObject.get("packageName").getAsString() : "";
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(packageName)) {
            return CGSWebError.CGSWBErrorParamMissing;
        }
        if (activity == null) {
            CGSWebError error = CGSWebError.CGSWBErrorOpenAppFailed;
            error.setDesc("No activity");
            return error;
        }
        Intent intent;
        if (!TextUtils.isEmpty(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
        } else {
            // With only packageName, the app's launch intent is used; null means the package has
            // no launchable activity.
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                CGSWebError error = CGSWebError.CGSWBErrorOpenAppFailed;
                error.setDesc("App not installed: " + packageName);
                return error;
            }
        }
        // Needed so the target opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CGSWebError error = CGSWebError.CGSWBErrorOpenAppFailed;
            error.setDesc(e.getMessage());
            return error;
        }
        return null;
    }

    @Override
    public CGSWebError openWebBrowserWithJSONParam(Activity activity, String param) {
        JsonObject jsonObject;
        try {
            jsonObject = CGSWebJsonUtils.parserJsonObject(param);
        } catch (Exception e) {
            return CGSWebError.CGSWBErrorParamFormatInvalid;
        }
        String url = jsonObject.has("url") ? jsonObject.get("url").getAsString() : "";
        if (TextUtils.isEmpty(url)) {
            return CGSWebError.CGSWBErrorParamMissing;
        }
        if (activity == null) {
            CGSWebError error = CGSWebError.CGSWBErrorOpenWebBrowserFailed;
            error.setDesc("No activity");
            return error;
        }
        try {
            // Any URL that parses is passed on; when no installed app handles it, startActivity
            // throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CGSWebError error = CGSWebError.CGSWBErrorOpenWebBrowserFailed;
            error.setDesc(e.getMessage());
            return error;
        }
        return null;
    }
}
