package com.caltanix.sdk.utils;

import com.caltanix.sdk.internal.ParsingDataUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    public static String convertNullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Appends "/" to a url that does not end with one.
     */
    public static String supplementingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The error code of a server response: 1 when it reports success, otherwise its error/code/status
     * (see ParsingDataUtil), or the http code when the body carries none.
     */
    public static int getErrorCode(String response, int httpCode) {
        int code = httpCode;
        try {
            code = ParsingDataUtil.getErrorCode(new JSONObject(response), httpCode);
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "StringUtils", "getErrorCode: response is not json");
        }
        return code == 1 || (code >= 200 && code < 300) || code == 304 ? 1 : code;
    }
}
