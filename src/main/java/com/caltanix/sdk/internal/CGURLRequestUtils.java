/*
 * Runs signed JSON POST requests and maps the JSON reply onto a URLRequestCallBack. Each helper
 * builds a CGJsonRequest and sets its Authorization header to makeSignatureV3 of the same data map
 * that becomes the body. It then sets a single-retry policy and passes the request to
 * NetworkUtils.add. The first helper takes a timeout in seconds and passes the whole reply to
 * onSuccess when it has no status or code field. The second uses a fixed 20-second timeout, tags
 * the request with the tools module name and treats a missing status as a failure. getErrorMsg
 * pulls the message used in failure errors.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送request请求,并且添加额外的信息
 */
public class CGURLRequestUtils {
    private static final String LOG_TAG = "CGURLRequestUtils";

    /**
     * timeOut is in seconds; 15 becomes a 15000 ms first attempt.
     */
    public static void CGJsonRequest(int timeOut, String url, Map<String, String> data, final URLRequestCallBack callBack) {
        final CGJsonRequest jsonRequest = new CGJsonRequest(url, data, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    // -1 acts as a "no status field" marker. A reply with neither "status" nor
                    // "code" goes to onSuccess unchanged, while status 1 gives only its "data"
                    // object.
                    int status = ParsingDataUtil.getStatusCode(response, -1);
                    if (status == -1) {
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                        return;
                    } else if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());

                        // getJSONObject throws when "data" is missing or is not an object, which
                        // sends the catch below an onFail with FailedToParseAccountResponse.
                        JSONObject jsonData = response.getJSONObject("data");
                        if (callBack != null) {
                            callBack.onSuccess(jsonData);
                        }
                    } else {
                        // The status here is already the error code resolved by getStatusCode;
                        // {"status":0,"error":401,"msg":"denied"} gives an error with code 401 and
                        // message "denied".
                        CGError codeError = CGError.createUnKnowError(status, getErrorMsg(response));
                        if (callBack != null) {
                            callBack.onFail(codeError);
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    CGError codeError = CGError.FailedToParseAccountResponse;
                    codeError.setExtra(e.getLocalizedMessage());
                    if (callBack != null) {
                        callBack.onFail(codeError);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A transport failure of any kind is reported as a failure to reach the account
                // server.
                CGError codeError = CGError.FailedToConnectToAccountServer;
                if (callBack != null) {
                    callBack.onFail(codeError);
                }
            }
        });

        // Must be set before NetworkUtils.add so the signature is in place when the request is
        // sent.
        String signedParams = EncryptionUtils.makeSignatureV3(data);
        jsonRequest.setAuth(signedParams);

        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(timeOut * 1000, 1, 1.0f);
        jsonRequest.setRetryPolicy(defaultRetryPolicy);
        NetworkUtils.add(jsonRequest);
    }

    public static void CGJsonRequest(String url, Map<String, String> data, final URLRequestCallBack callBack) {

        final CGJsonRequest jsonRequest = new CGJsonRequest(url, data, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    // With a default of 0, a reply lacking both "status" and "code" resolves to 0
                    // and ends in onFail, unlike the timeout overload.
                    int status = ParsingDataUtil.getStatusCode(response, 0);

                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());

                        JSONObject jsonData = response.getJSONObject("data");
                        if (callBack != null) {
                            callBack.onSuccess(jsonData);
                        }
                    } else {
                        CGError err = CGError.createUnKnowError(status, getErrorMsg(response));
                        if (callBack != null) {
                            callBack.onFail(err);
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    CGError err = CGError.FailedToParseAccountResponse;
                    err.setExtra(e.getLocalizedMessage());
                    if (callBack != null) {
                        callBack.onFail(err);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGError codeError = CGError.FailedToConnectToAccountServer;
                codeError.setExtra(error.getLocalizedMessage());
                if (callBack != null) {
                    callBack.onFail(codeError);
                }
            }
        });
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        // Tags the request with the tools module name before it is queued.
        networkExtendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        jsonRequest.setNetworkExtendedParameters(networkExtendedParameters);
        String signedParams = EncryptionUtils.makeSignatureV3(data);
        jsonRequest.setAuth(signedParams);

        // A 20000 ms first attempt and one retry, regardless of caller.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(20000, 1, 1.0f);
        jsonRequest.setRetryPolicy(defaultRetryPolicy);
        NetworkUtils.add(jsonRequest);
    }

    /**
     * When "data" is present, only its "msg" is read and the top-level "msg" is ignored.
     * {"data":{"msg":"x"},"msg":"y"} gives "x". {"data":"text","msg":"y"} gives "", because the
     * data value is not an object.
     */
    public static String getErrorMsg(JSONObject response) {
        String msg = "";

        if (response.has("data")) {
            JSONObject object = response.optJSONObject("data");
            if (null != object) {
                msg = object.optString("msg", "");
            }
        } else if (response.has("msg")) {
            msg = response.optString("msg", "");
        }
        return msg;
    }
}
