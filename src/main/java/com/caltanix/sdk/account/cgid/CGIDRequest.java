package com.caltanix.sdk.account.cgid;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDRequest {

    private static String cgid_url = "https://cgid-%s.gameservice.example";
    private static final String LOG_TAG = "CGIDRequest";

    public interface Callback {
        void callback(String data);
    }

    public static void checkCode(HashMap<String, String> params, Callback callback) {
        CGIDRequest.apiRequest("/api/check/code", params, new Callback() {
            @Override
            public void callback(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    JSONObject info = new JSONObject();
                    if (data.has("status") && "1".equals(data.getString("status"))) {
                        if (data.has("data")) {
                            info = data.getJSONObject("data");
                            if (callback != null) {
                                callback.callback(info.toString());
                            }
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode:" + result).build());
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode fail:" + e.toString()).build());
                    if (callback != null) {
                        callback.callback(result);
                    }
                }

            }
        });
    }

    public static void unreadMessage(String cgid, Callback callback) {
        if (TextUtils.isEmpty(cgid)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cgid", cgid);
        CGIDRequest.apiRequest("/api/account/unread_message", params, callback);

    }

    public static void apiRequest(String requestUrl, final Map<String, String> parameters, final Callback callback) {
        String baseURL = String.format(cgid_url, getEnvironment()) + "/" + requestUrl;
        // a configured server URL overrides the default one
        if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgidSeverUrl())) {
            baseURL = CGIdHelper.getInstance().getCgidSeverUrl() + requestUrl;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", baseURL, parameters));
        final String finalUrl = baseURL;
        CGJsonRequest request = new CGJsonRequest(baseURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s \n Request success：%s", finalUrl, parameters, data.toString()));
                if (callback != null) {
                    callback.callback(data.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s \n Request fail：%s", finalUrl, parameters, error.toString()));
                if (callback != null) {
                    CGError ce = CGError.FailedToConnectToAccountServer;
                    ce.setExtra(error.toString());

                    callback.callback(getErrorJson(ce).toString());
                }
            }
        });
        request.setNetworkExtendedParameters(RequestHelper.getNetworkExtendedParameters());
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        NetworkUtils.add(request);

    }

    public static JSONObject getErrorJson(CGError error) {
        JSONObject json = new JSONObject();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("code", error.getErrCode());
            jsonData.put("msg", error.getExtra());
            json.put("data", jsonData);
            json.put("status", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static final String SANDBOX = "sandbox";
    private static final String PROD = "prod";

    public static String getEnvironment() {
        String environment = RuntimeConstantsUtils.getEnvironment();
        return environment.equals(SANDBOX) ? SANDBOX : PROD;
    }
}
