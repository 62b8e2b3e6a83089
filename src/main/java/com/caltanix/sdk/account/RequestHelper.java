/*
 * Sends signed account (passport) requests through Volley and turns the JSON replies into success
 * or CGError callbacks. request picks an endpoint from ContextConstantUtils.IS_CHINA and
 * isFromSevier, then hands off to requestUrl. requestUrl adds device and game parameters, a
 * service_name, a signature and a retry policy before queueing the request with NetworkUtils.
 * requestUrlErrorDataReceived follows the same steps but also passes the reply's data object on
 * failure. requestUrlReturnCode adds no parameters and tests "code" instead of "status". In all
 * three, a transport failure triggers a domain recheck for the account module and then
 * FailedToConnectToAccountServer, and the first two write into the caller's map, so it must be
 * mutable.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.ParsingDataUtil;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {


    private static final String LOG_TAG = "RequestHelper";

    /**
     * Callback pair for request, requestUrl and requestUrlReturnCode: one of the two is called for
     * each reply or transport failure, and onSuccess receives the reply's "data" object, which may
     * be null when the reply has none.
     */
    public interface OnRequestListener{
        void onSuccess(JSONObject dataJson);
        void onError(CGError error);
    }

    /**
     * Used by requestUrlErrorDataReceived; on a server-side failure it also receives the reply's
     * "data" object, which is null for error code 9, parse failures and transport failures.
     */
    public interface OnRequestListenerErrorDataReceived {
        void onSuccess(JSONObject dataJson);

        void onErrorDataReceived(CGError error, JSONObject errDataJson);
    }

    /**
     * Defaults isFromSevier to false, so the client endpoint or its China counterpart is used.
     */
    public static void request(Map<String,String> params,OnRequestListener listener){
        request(params,false,listener);
    }


    /**
     * In China CGAccountUrlManager builds the URL from isFromSevier and the "method" entry;
     * elsewhere isFromSevier alone selects the passport server or client endpoint.
     */
    public static void request(Map<String,String> params,boolean isFromSevier,OnRequestListener listener){
        String url;
        if (ContextConstantUtils.IS_CHINA) {
            url = CGAccountUrlManager.getAccountPassportUrl(isFromSevier, params.get("method"));
        } else {
            url = isFromSevier ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }
        requestUrl(params, url, listener);
    }


    public static void requestUrl(final Map<String,String> params, String url, final OnRequestListener listener){
        // Base parameters go in first so they appear in the logged map and are covered by the
        // signature computed below.
        buildBaseParameters(params);

        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,String.format("Request URL: %s \n Request parameters: %s", url, params));

        // A map without "method" is labelled "passport-request"; with "method" set to
        // "reporting_age", service_name becomes "reporting_age".
        String serviceName = params.containsKey("method") ? params.get("method") : "passport-request";
        params.put("service_name", serviceName);

        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    // Status 1 marks success; getInt throws JSONException when "status" is missing
                    // or not numeric, which ends in the catch below as
                    // FailedToParseAccountResponse.
                    if (response.getInt("status") == 1)
                    {
                        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"json request callback response = " + response.toString());
                        JSONObject data = response.optJSONObject("data");
                        listener.onSuccess(data);
                    }
                    else
                    {
                        // The code comes from "error" when present, otherwise from
                        // ParsingDataUtil.getErrorCode with 0 as its second argument.
                        int errorCode;
                        if (response.has("error")){
                            errorCode = response.getInt("error");
                        }else {
                            errorCode = ParsingDataUtil.getErrorCode(response,0);
                        }

                        // Code 9 is reported as the fixed CGError.IpStateLocked instead of a
                        // generic error carrying the server message.
                        if(errorCode == 9){
                            listener.onError(CGError.IpStateLocked);
                            return;
                        }
                        // Other codes keep the server's number and message; for example
                        // {"status":0,"error":5,"data":{"msg":"x"}} yields code 5 with message
                        // "x".
                        CGError error = CGError.createUnKnowError( errorCode, getErrorMsg(response));
                        listener.onError(error);

                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // Volley transport failures (timeouts, no connection, HTTP error statuses) first
                // ask the connectivity checker to re-examine the account module's domain, then
                // report a connection error without server data.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);

                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        // The signature is taken over the map as it stands now, after base parameters and
        // service_name were added, so entries put later would not be covered by it.
        String signature = EncryptionUtils.makeSignatureV3(params);
        request.setAuth(signature);

        // 20000 ms timeout, one retry and backoff multiplier 1.0, so at most two attempts of 20 s
        // each.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0F));

        NetworkUtils.add(request);
    }

    /**
     * Tags the request for network reporting as the account module, with the China or global
     * sub-module chosen by IS_CHINA.
     */
    public static NetworkExtendedParameters getNetworkExtendedParameters(){
        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        parameters.moduleName = CGNormalReportLog.ACCOUNT_MODULE;
        parameters.subModuleName = ContextConstantUtils.IS_CHINA? CGNormalReportLog.CN_MODULE:CGNormalReportLog.GLOBAL_MODULE;
        return parameters;
    }

    public static String getErrorMsg(JSONObject response){
        // Prefers data.msg and falls back to the top-level msg, returning "" when neither exists;
        // {"msg":"a","data":{"msg":"b"}} gives "b", while {"msg":"a","data":{}} gives "a".
        String msg = "";
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            msg = data.optString("msg", "");
        }
        if (TextUtils.isEmpty(msg)) {
            msg = response.optString("msg", "");
        }
        return msg;
    }

    private static void buildBaseParameters(Map<String, String> params) {
        // Fills the caller's map with language, device identifiers and game_id; an existing "l" is
        // kept, while game_id is always overwritten.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (!params.containsKey("l")) {
            params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        String ssid = DeviceUtils.getAndroidId(activity);
        String bssid = DeviceUtils.getMacAddress(activity);
        // Identifiers are added only when an Android ID is available; a null MAC address
        // contributes nothing to the raw guid, which is hashed for origin_guid and passed to
        // LocalStorageUtils.retrieveOrCreateGuid for guid, while android_id itself comes from
        // CGSPrivacyDataManager.
        if (ssid != null) {
            String guid = ssid + (bssid != null ? bssid : "");
            params.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            params.put("origin_guid", DeviceUtils.md5(guid));
            params.put("guid", LocalStorageUtils.retrieveOrCreateGuid(activity, guid));
        }
        params.put("game_id", ContextConstantUtils.getGameId());
    }

    /**
     * 该方法除了错误信息接口数据，其他与 requestUrl 方法一样
     */
    public static void requestUrlErrorDataReceived(final Map<String, String> params, boolean isFromSevier, final OnRequestListenerErrorDataReceived listener) {
        // Same parameter building as requestUrl, but the endpoint is chosen here the way request
        // does it, and logging happens after service_name is added.
        buildBaseParameters(params);

        String serviceName = params.containsKey("method") ? params.get("method") : "passport-request";
        params.put("service_name", serviceName);

        String url;
        if (ContextConstantUtils.IS_CHINA) {
            url = CGAccountUrlManager.getAccountPassportUrl(isFromSevier, params.get("method"));
        } else {
            url = isFromSevier ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, params));

        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        // Unlike requestUrl, a success reply without a "data" object throws
                        // JSONException and is reported as FailedToParseAccountResponse.
                        JSONObject data = response.getJSONObject("data");
                        listener.onSuccess(data);
                    } else {
                        // "error" is required here; a failure reply without it is reported as a
                        // parse failure rather than read through ParsingDataUtil.
                        int errorCode = response.getInt("error");
                        if (errorCode == 9) {
                            listener.onErrorDataReceived(CGError.IpStateLocked, null);
                            return;
                        }
                        CGError error = CGError.createUnKnowError(errorCode, getErrorMsg(response));
                        // The data object may be null and is forwarded as is, so callers can read
                        // extra error details.
                        JSONObject errDataJson = response.optJSONObject("data");
                        listener.onErrorDataReceived(error, errDataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onErrorDataReceived(CGError.FailedToParseAccountResponse, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);

                listener.onErrorDataReceived(CGError.FailedToConnectToAccountServer, null);
            }
        });

        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        String signature = EncryptionUtils.makeSignatureV3(params);
        request.setAuth(signature);

        request.setRetryPolicy(new DefaultRetryPolicy(
                20000

                , 1,
                1.0F));

        NetworkUtils.add(request);
    }

    public static void requestUrlReturnCode(final Map<String, String> params, String url, final OnRequestListener listener) {
        // URL and map are used as given, with no base parameters or service_name, and success is
        // signalled by "code" equal to 1 rather than "status".
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        JSONObject data = response.optJSONObject("data");
                        listener.onSuccess(data);
                    } else {
                        // Here the code is read only through ParsingDataUtil.getErrorCode with 0,
                        // and code 9 gets no special mapping.
                        CGError error = CGError.createUnKnowError(ParsingDataUtil.getErrorCode(response,0), getErrorMsg(response));
                        listener.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);

                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });

        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        String signature = EncryptionUtils.makeSignatureV3(params);
        request.setAuth(signature);

        request.setRetryPolicy(new DefaultRetryPolicy(
                20000

                , 1,
                1.0F));

        NetworkUtils.add(request);
    }

}
