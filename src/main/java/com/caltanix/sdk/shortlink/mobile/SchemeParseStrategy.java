/*
 * Turns an incoming app-link Uri into a payload and delivers it to an ICGPayLoadResultHandler.
 * ParseSchemePayload accepts hierarchical URIs only, and handlePayload pulls the "code" query
 * parameter from them. getDeeplinkParams then posts that code, a fixed type and an optional
 * bi_data entry to the configured request URL. A successful response is unpacked by parseResponse,
 * while a failed request falls back in parseResponseError to a "payload" parameter read from the
 * link itself, and both callbacks store the payload they find in a shared field.
 */
package com.caltanix.sdk.shortlink.mobile;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGInnerPeresenter;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.ParseStrategy;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SchemeParseStrategy implements ParseStrategy {

    private String payload = null;
    private final String requestPayloadUrl;
    private final CGBuildShortLinkType type;
    public  CGShortLinkMonitorPayloadConfig config;
    private final ICGPayLoadResultHandler handler;

    /**
     * The URL and type are read once here, so later changes made through the config's builder do
     * not reach this strategy.
     */
    public SchemeParseStrategy(ICGPayLoadResultHandler mHandler, CGShortLinkMonitorPayloadConfig mConfig) {
        config = mConfig;
        requestPayloadUrl = mConfig.getRequestUrl();
        type = mConfig.getType();
        handler = mHandler;
    }

    @Override
    public void ParseSchemePayload(Uri url) {
        if (url != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseSchemePayload")
                    .logs("url is " + url)
                    .build());

            // Opaque URIs such as "mailto:x" have no query part, and Android's
            // Uri.getQueryParameter throws UnsupportedOperationException on them, so they are
            // dropped before handlePayload.
            if (url.isOpaque()){
                return;
            }else {
                handlePayload(url);
            }

        }
    }

    /**
     * to decode payload from scheme
     * @param uri appLink
     */
    private void handlePayload(Uri uri) {

        // Checked once here; the later methods call the handler without a null check and rely on
        // this early return.
        if (handler == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("handlePayloadScheme")
                    .logs("handlePayloadScheme Handler is null:CGBuildShortLinkTypeScheme")
                    .build());
            return;
        }
        String code = uri.getQueryParameter("code");
        // A link without a non-empty "code" parameter ends the flow quietly, with no handler call.
        if(TextUtils.isEmpty(code)) {
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "Scheme")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handlePayloadScheme")
                .logs("Scheme Is Active get_payload:code= " + code)
                .build());

        getDeeplinkParams(uri,code);
    }

    /**
     * 获取后台的Payload
     * @param uri appLink
     */
    private void getDeeplinkParams(final Uri uri,String code) {
        // Without a request URL the handler still gets a call, with an error and an empty payload,
        // so the caller receives a result.
        if (TextUtils.isEmpty(requestPayloadUrl)){
            CGError err = CGError.FacebookGetPayloadFailed;
            err.setExtra("get wrong requestUrl from fpcs config!");
            handler.OnPayLoadResult(err,"",type);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG,CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(err.toJsonString())
                    .build());
            return;
        }

        Map<String,String> params = new HashMap<>();
        params.put("code",code);
        params.put("type","app");
        String biDataParams = "";
        // bi_data is sent only when the presenter returns a non-empty string.
        biDataParams = CGInnerPeresenter.getBiBaseDataProperties(biDataParams);
        if(!TextUtils.isEmpty(biDataParams)) params.put("bi_data",biDataParams);
        // The response arrives through the callback, so results reach the handler from
        // parseResponse or parseResponseError rather than from this method.
        CGURLRequestUtils.CGJsonRequest(requestPayloadUrl, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject params) {
                parseResponse(params);
            }

            @Override
            public void onFail(CGError cGError) {
                parseResponseError(cGError,uri);
            }
        });
    }

    /**
     * 请求失败时从链接本身解析payload
     * @param error error
     */
    private void parseResponseError(CGError error,Uri uri) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG,CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .methodName("parseResponseError")
                .logs("parseResponseError onFail "+ error.toJsonString())
                .build());

        // The fallback calls the handler only when getEncodingParams yields a non-empty value for
        // "payload"; otherwise the failure is only logged and the handler gets no call.
        payload = CGInnerPeresenter.getEncodingParams(uri,"payload");
        if (!TextUtils.isEmpty(payload)){
            handler.OnPayLoadResult(null,payload,type);
        }
    }

    private void parseResponse(JSONObject params) {
        // Expects a body shaped like {"param":{"payload":"abc"}}, which gives the handler a null
        // error and "abc". A missing "param" object or an empty payload gives a null error and ""
        // instead.
        JSONObject paramsObj = params.optJSONObject("param");
        if(paramsObj == null){
            handler.OnPayLoadResult(null,"",type);
            return;
        }
        payload = paramsObj.optString("payload");
        if(!TextUtils.isEmpty(payload)) {
            handler.OnPayLoadResult(null,payload,type);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseResponseCodeTOPayload")
                    .eTag("Success")
                    .logs("ParseResponseCodeTOPayload success:payload= " + payload)
                    .build());
        } else {
            handler.OnPayLoadResult(null,"",type);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("get_payload")
                    .eTag("onSuccess")
                    .logs("get image short link error: payload is null")
                    .build());
        }
    }


}
