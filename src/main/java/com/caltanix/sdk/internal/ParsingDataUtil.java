/*
 * Resolves a single integer result code from a JSON reply envelope. A "status" of 1 means success.
 * Otherwise the code is taken, in order of preference, from "error", a top-level "code",
 * "data.code" and finally the status itself. The two JSONObject methods differ only in what they
 * return for status 1.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

public class ParsingDataUtil {

    /**
     * Text that is empty or not a JSON object returns defaultCode, and the parse error is logged.
     */
    public static int getErrorCode(String apiRet, int defaultCode) {
        int code = defaultCode;

        try {
            JSONObject obj = new JSONObject(apiRet);
            code = getErrorCode(obj, defaultCode);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest", String.format("getErrorCode:%s;Error:%s", TextUtils.isEmpty(apiRet) ? "null" : apiRet, e.getMessage()));
        }
        return code;
    }

    /**
     * Status 1 returns defaultCode. Example traces: {"status":1} with 200 gives 200;
     * {"status":0,"data":{"code":7}} gives 7; {"code":5} gives 5; {"msg":"x"} gives the default.
     * optInt yields 0 for values that are not numbers.
     */
    public static int getErrorCode(JSONObject apiObject, int defaultCode) {
        int code = defaultCode;

        if (apiObject == null) {
            return code;
        }

        if (apiObject.has("status")) {
            int status = apiObject.optInt("status");
            if (status != 1) {
                if (apiObject.has("error")) {
                    code = apiObject.optInt("error");
                } else {
                    if (apiObject.has("code")) {
                        code = apiObject.optInt("code");
                    } else {
                        code = status;
                        if (apiObject.has("data")) {
                            JSONObject jsonObject = apiObject.optJSONObject("data");
                            if (jsonObject != null && jsonObject.has("code")) {
                                code = jsonObject.optInt("code");
                            }
                        }
                    }
                }
            }
        } else {
            if (apiObject.has("code")) {
                code = apiObject.optInt("code");
            }
        }

        return code;
    }

    /**
     * Same resolution as getErrorCode except that status 1 is returned as 1 rather than the
     * default, so callers can test for success directly.
     */
    public static int getStatusCode(JSONObject apiObject, int defaultCode) {
        int code = defaultCode;

        if (apiObject == null) {
            return code;
        }

        if (apiObject.has("status")) {
            code = apiObject.optInt("status");
            if (code != 1) {
                if (apiObject.has("error")) {
                    code = apiObject.optInt("error");
                } else {
                    if (apiObject.has("code")) {
                        code = apiObject.optInt("code");
                    } else {
                        if (apiObject.has("data")) {
                            JSONObject jsonObject = apiObject.optJSONObject("data");
                            if (jsonObject != null && jsonObject.has("code")) {
                                code = jsonObject.optInt("code");
                            }
                        }
                    }
                }
            }
        } else {
            if (apiObject.has("code")) {
                code = apiObject.optInt("code");
            }
        }

        return code;
    }
}
