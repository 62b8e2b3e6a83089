/*
 * Fetches a link payload from a remote endpoint for a given link code. requestPayload sends the
 * code together with type "app" to the supplied URL. A JSON reply goes to
 * ParseResponseCodeTOPayload, which reads param.payload and passes it to the handler. On a failed
 * request it falls back to the "payload" query parameter of the link's Uri. An empty URL reports
 * DynamicLinkRequestPayloadFail at once. A single instance is shared through a holder class.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGVipMallShortLinkPresenter {

    private CGVipMallShortLinkPresenter() {

    }

    /**
     * The holder's INSTANCE is created by class initialization on the first getInstance call, so
     * each call returns the same object.
     */
    public static CGVipMallShortLinkPresenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void requestPayload(String code, String requestUrl, Uri uri, CGBuildShortLinkType type, ICGPayLoadResultHandler handler) {

        // TextUtils.isEmpty treats null like "". Either way the handler receives the error with an
        // empty payload before the log line, and no request is sent.
        if (TextUtils.isEmpty(requestUrl)) {
            CGError cgError = CGError.DynamicLinkRequestPayloadFail;
            cgError.setExtra("get wrong requestUrl from fpcs config!");
            handler.OnPayLoadResult(cgError, "", type);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("getPayloadWithFb")
                    .logs(cgError.toJsonString())
                    .build());
            return;
        }

        // Request body: the caller's code plus the fixed type "app".
        final Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", "app");

        LogUtil.terminal(LogUtil.LogType.d, null, CGShortLinkManager.LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestUrl, params));
        // Results arrive through the callback, so the handler is invoked from onSuccess or onFail
        // rather than before this method returns.
        CGURLRequestUtils.CGJsonRequest(requestUrl, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject jObj) {
                // 解析返回的结果
                ParseResponseCodeTOPayload(jObj, type, handler);
            }

            @Override
            public void onFail(CGError cgError) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("VipMall.getQueryParameter(payload) onFail " + cgError.toJsonString())
                        .build());
                // fall back to the payload carried by the link itself
                try {
                    // The handler is called only when uri is non-null and its decoded "payload"
                    // parameter is non-empty, and then with a null error. Otherwise the failure is
                    // logged but the handler is not called.
                    if (uri != null) {
                        String payload = CGInnerPeresenter.getEncodingParams(uri, "payload");
                        if (!TextUtils.isEmpty(payload)) {
                            handler.OnPayLoadResult(null, payload, type);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("CGBuildShortLinkTypeAdjust  VipMall.getQueryParameter(payload) error " + e.getMessage())
                            .build());
                }
            }
        });
    }

    /**
     * Example: a reply of {"param":{"payload":"abc"}} gives "abc". A reply without "param", or
     * whose param has no "payload" key, leaves payloadStr null.
     */
    public void ParseResponseCodeTOPayload(JSONObject jObj, CGBuildShortLinkType type, ICGPayLoadResultHandler handler) {
        JSONObject dataObject = jObj.optJSONObject("param");
        String payloadStr = null;
        if (dataObject != null) {
            if (dataObject.has("payload")) {
                payloadStr = dataObject.optString("payload");
            }
        }
        // The error argument is null on every path here, including when payloadStr stayed null.
        handler.OnPayLoadResult(null, payloadStr, type);
    }

    private static class SingletonHolder{

        private static final CGVipMallShortLinkPresenter INSTANCE=new CGVipMallShortLinkPresenter();
    }
}
