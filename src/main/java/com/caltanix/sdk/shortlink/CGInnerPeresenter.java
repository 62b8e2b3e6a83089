/*
 * Turns incoming deep links into per-link-type payloads for registered handlers, and builds short
 * links through a signed network request. A caller registers one handler per CGBuildShortLinkType
 * with setDelegateMonitorPayloadWithConfig. onResume reads the current activity's intent, and
 * parseDelayDeeplinkPayload takes a delayed URI. Both pick a branch from the cg_type query
 * parameter, store the link's code or URI, and then either decode a payload from the URI or trade
 * the code for one over the network. Payloads are cached per type in payloadHashMap, so a handler
 * registered later can still be answered from the cache. Web-shop links go to ParseStrategy
 * objects instead. Intent data is nulled once a link is consumed, so the next resume does not
 * parse it again.
 */
package com.caltanix.sdk.shortlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.shortlink.mobile.SchemeParseStrategy;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all link state in per-type maps on the instance, so one instance must serve both the
 * handler registrations and the lifecycle calls that feed it links.
 */
public class CGInnerPeresenter implements IPeresenter {
    /**
     * Protected, so only this package or a subclass can create an instance.
     */
    protected CGInnerPeresenter() {
    }

    private static final String ENCODING = "UTF-8";
    /**
     * Values of the cg_type query parameter that onResume and parseDelayDeeplinkPayload branch on;
     * fromString maps three of them to link types.
     */
    private static final String MOBILE_NATIVE_TYPE = "mobile_native";
    private static final String ADJUST_TYPE = "adjust";
    private static final String FIREBASE_TYPE = "firebase";
    private static final String FB_SHARE_TYPE = "fbshare";
    /**
     * Host that ParseFbPayload requires before it takes the last path segment of a plain link as
     * the code.
     */
    public static final String SCHEME_HOST = "game.caltanix.com";
    /**
     * Key used both as the URI query parameter and as the JSON field inside a server response's
     * "param" object.
     */
    public static final String PAYLOAD = "payload";
    /**
     * Key stored as true through ContextConstantUtils.setNormalKV whenever a web-shop or VIP-mall
     * link is handled.
     */
    public static final String WEB_SHOP_PAYMENT_FLAG = "WEB_SHOP_PAYMENT_FLAG";

    /**
     * Last non-empty request URL from any registered config. getDeeplinkParams uses it because a
     * bare path code does not reveal its type until the server answers.
     */
    private String requestPayloadUrl = "";

    /**
     * Handler per link type, filled by setDelegateMonitorPayloadWithConfig; web-shop types never
     * get an entry here.
     */
    private HashMap<CGBuildShortLinkType, ICGPayLoadResultHandler> handlerHashMap = new HashMap<>(4);

    /**
     * Cached payload per type. A non-empty entry answers later registrations and
     * getPayloadWithType calls without a network request; each new link removes the entry first so
     * an old payload is not served.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> payloadHashMap = new ConcurrentHashMap<>(4);
    /**
     * Request URL per type, taken from the config; getPayloadWithNetWork needs an entry here or it
     * reports an error.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> requestPayloadUrlHashMap = new ConcurrentHashMap<>(4);
    /**
     * Code from the most recent link of each type. Adjust links store "" when the code parameter
     * is missing, which sends handlePayloadAdjust to the URI fallback.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, String> codeHashMap = new ConcurrentHashMap<>(4);
    /**
     * Last Adjust link, kept so the payload query parameter can be decoded from it when there is
     * no code or the network exchange fails.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, Uri> uriHashMap = new ConcurrentHashMap<>(4);

    /**
     * Parsing strategies for the two web-shop types, filled only by
     * setDelegateMonitorPayloadWithConfig; onDestroy clears the other maps but leaves this one as
     * it is.
     */
    private ConcurrentHashMap<CGBuildShortLinkType, ParseStrategy> parseStrategyMap = new ConcurrentHashMap<>();

    /**
     * Registers a handler for the config's type and replays any state that arrived before it.
     * Web-shop types only get a SchemeParseStrategy. Other types store the handler and the request
     * URL, then receive a cached payload at once if one exists. If a Facebook or Adjust link was
     * parsed earlier but no payload was cached, because no handler existed yet, the stored code is
     * exchanged over the network now.
     */
    @Override
    public void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setDelegateMonitorPayloadWithConfig")
                .logs(String.format("config:%s,handler is %b", config.toString(),handler != null))
                .build());
        CGBuildShortLinkType type = config.getType();

        // Web-shop registration stops here, so handlerHashMap and the request URL maps are never
        // touched for these types.
        if (CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN == type || CGBuildShortLinkType.CGBuildShortLinkTypeWebShop == type) {
            parseStrategyMap.put(type, new SchemeParseStrategy(handler, config));
            return;
        }

        handlerHashMap.put(type, handler);

        String requestUrl = config.getRequestUrl();
        // An empty URL leaves the earlier per-type and global URLs in place instead of clearing
        // them.
        if (!TextUtils.isEmpty(requestUrl)) {
            requestPayloadUrlHashMap.put(type, requestUrl);
            // Overwritten by every registration that has a URL, so the global value is the last
            // one registered, of whatever type.
            requestPayloadUrl = requestUrl;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setDelegateMonitorPayloadWithConfig")
                .logs(String.format("%s is %b",type.name(), handlerHashMap.containsKey(type)))
                .build());

        // Replays a payload cached before registration; the early return means no second network
        // request is made for it.
        if (payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type))) {
            if (handler != null) {
                handler.OnPayLoadResult(null, payloadHashMap.get(type), type);
            }
            return;
        }

        // Covers a link whose code was stored before any handler existed: getDeeplinkParams and
        // ParseFbPayload store the code but deliver or fetch nothing without a handler.
        if ((CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == type || CGBuildShortLinkType.CGBuildShortLinkTypeAdjust == type)
                && !TextUtils.isEmpty(codeHashMap.get(type)) && !TextUtils.isEmpty(requestPayloadUrlHashMap.get(type))) {
            getPayloadWithNetWork(type, handler);
        }
    }

    /**
     * Checks the config, then posts its JSON fields as form parameters. The result always comes
     * back through handler.OnBuildShortLinkResult, with an error or with the link.
     */
    @Override
    public void buildShortLinkWithConfig(CGShortLinkBaseConfig config, ICGBuildShortLinkResultHandler handler) {
        StringBuilder message = new StringBuilder();
        // isAvailable writes a description of the missing fields into message, and that text
        // becomes the error's extra.
        if (!config.isAvailable(message)) {
            CGError error = CGError.MissingRequiredParams;
            error.setExtra(message.toString());
            handler.OnBuildShortLinkResult(error, null);
            return;
        }
        final Map<String, String> paramsMap = transformJsonToMap(config.mJsonObject);
        requestBuildShortLink(config.getRequestUrl(), paramsMap, handler);
    }

    /**
     * Sends the build request through Volley's queue; ParseData or the error listener answers the
     * handler on the response thread.
     */
    private void requestBuildShortLink(String requestUrl, final Map<String, String> paramsMap, final ICGBuildShortLinkResultHandler handler) {
        // The BI snapshot is added only when the reflective lookup returns non-empty text, so the
        // request still goes out without it.
        String biBase = getBiBaseDataProperties("");
        if (!TextUtils.isEmpty(biBase)) {
            paramsMap.put("bi_data", biBase);
        }
        LogUtil.terminal(LogUtil.LogType.d,  null,
                CGShortLinkManager.LOG_TAG, String.format("BuildShortLink Request URL: %s \n Request parameters: %s", requestUrl, paramsMap));

        CGJsonRequest stringRequest = new CGJsonRequest(requestUrl,
                paramsMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ParseData(response, paramsMap, handler);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure is reported as FailedToConnectToAccountServer
                        // with Volley's message and an empty link, never null.
                        error.printStackTrace();
                        CGError cgError = CGError.FailedToConnectToAccountServer;
                        cgError.setExtra(error.getLocalizedMessage());
                        handler.OnBuildShortLinkResult(cgError, "");
                    }
                });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        stringRequest.setNetworkExtendedParameters(extendedParameters);
        // The signature is computed after bi_data is added, so it covers every parameter actually
        // sent; adding a parameter after this line would leave it outside the signature.
        stringRequest.setAuth(EncryptionUtils.makeSignatureV3(paramsMap));
        int socketTimeOut = 20000;
        // Volley's DefaultRetryPolicy(timeout 20000 ms, 1 retry, backoff multiplier 1) grows the
        // timeout by timeout times multiplier, so the second attempt waits 40000 ms.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut,1, 1);
        stringRequest.setRetryPolicy(retryPolicy);

        NetworkUtils.add(stringRequest);
    }

    /**
     * Reads status from the response. A status of 1 yields data.shortlink, for example
     * {"status":1,"data":{"shortlink":"s"}} gives "s". A status of 9 maps to IpStateLocked, and
     * any other value goes through CGError.fromCode. A missing status, data or shortlink field
     * throws JSONException, which becomes FailedToParseAccountResponse. The handler is called
     * before logging, so a logging failure cannot stop the result from being delivered.
     */
    public void ParseData(JSONObject jsonObject, Map<String, String> paramsMap, ICGBuildShortLinkResultHandler handler) {
        try {
            int status = jsonObject.getInt("status");
            if (status == 1) {
                String shortLink = jsonObject.getJSONObject("data").getString("shortlink");
                handler.OnBuildShortLinkResult(null, shortLink);
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("ParseData")
                        .eTag("Success")
                        .eventParams(paramsMap.toString())
                        .logs("requestBuildShortLink success:" + shortLink)
                        .build());
            } else {
                CGError cgError;
                // Status 9 is mapped explicitly instead of through fromCode.
                if (status == 9) {
                    cgError = CGError.IpStateLocked;
                    handler.OnBuildShortLinkResult(cgError, "");
                } else {
                    cgError = CGError.fromCode(status);
                    handler.OnBuildShortLinkResult(cgError, "");
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("ParseData")
                        .eTag("Success")
                        .errorCode(cgError.getErrCode())
                        .eventParams(paramsMap.toString())
                        .logs("requestBuildShortLink error:" + cgError.toJsonString())
                        .build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CGError cgError = CGError.FailedToParseAccountResponse;
            cgError.setExtra(e.getLocalizedMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("ParseData")
                    .eTag("Success")
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .eventParams(paramsMap.toString())
                    .logs("requestBuildShortLink error:" + cgError.toJsonString())
                    .build());
            handler.OnBuildShortLinkResult(cgError, "");
        }

    }


    /**
     * Answers the type's registered handler and does nothing if none is registered. A cached
     * payload is delivered at once. Beyond that, only Facebook continues: a stored code triggers
     * the network exchange, and no code yields an empty payload. Other types without a cache get
     * no callback at all.
     */
    @Override
    public void getPayloadWithType(CGBuildShortLinkType type) {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (handler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("getPayloadWithType")
                    .logs("getPayloadWithType Handler is null:" + type.name())
                    .build());
            return;
        }
        if (payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type))) {
            handler.OnPayLoadResult(null, payloadHashMap.get(type), type);
            return;
        }

        String code = codeHashMap.get(type);

        // for fb return
        if (CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == type) {
            // A code is present only after ParseFbPayload accepted a link, so the empty-payload
            // answer means that no share link opened the app.
            if (!TextUtils.isEmpty(code)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("get_payload")
                        .logs("Is Active get_payload:code= " + code)
                        .build());
                getPayloadWithNetWork(type, handler);
            } else {
                handler.OnPayLoadResult(null, "", type);
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("get_payload")
                        .logs("Is Active get_payload:code= null")
                        .build());
            }
        }
    }

    /**
     * Unlike getPayloadWithType, this never goes to the network and always answers a registered
     * handler, with the cached payload or "".
     */
    @Override
    public void getPayloadWithCache(CGBuildShortLinkType type) {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (handler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("getPayloadWithCache")
                    .logs("getPayloadWithCache handler is null:" + type.name())
                    .build());
            return;
        }
        String payload = payloadHashMap.containsKey(type) && !TextUtils.isEmpty(payloadHashMap.get(type)) ?
                payloadHashMap.get(type) :  "";
        handler.OnPayLoadResult(null, payload, type);
    }

    //for adjust return
    private void handlePayloadAdjust() {
        // Called after ParseAdjustPayload has stored the link. With a code, the payload comes from
        // the server. Without one, the payload query parameter of the stored Adjust URI is
        // decoded, cached and delivered, but only when it is non-empty, so an Adjust link without
        // code or payload produces no callback.
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)) {
            handler = handlerHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
        }
        if (handler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("handlePayloadAdjust")
                    .logs("handlePayloadAdjust Handler is null:" + CGBuildShortLinkType.CGBuildShortLinkTypeAdjust.name())
                    .build());
            return;
        }

        String code = codeHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);

        if (!TextUtils.isEmpty(code)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("handlePayloadAdjust")
                    .logs("adjust Is Active get_payload:code= " + code)
                    .build());
            getPayloadWithNetWork(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust,  handler);
        }else {
            try {
                // getEncodingParams returns "" rather than throwing for opaque URIs, so this catch
                // mainly guards against unexpected runtime errors in the lookup.
                Uri uriAdjust = uriHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
                if (uriAdjust != null) {
                    String payload = getEncodingParams(uriAdjust, PAYLOAD);
                    if (!TextUtils.isEmpty(payload)) {
                        payloadHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, payload);
                        handler.OnPayLoadResult(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .errorCode(CGError.CGParamsError.getErrCode())
                        .methodName("handlePayloadAdjust")
                        .logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + e.getMessage())
                        .build());
            }
            // Logged whenever the code was empty, whether or not a payload was found in the URI.
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("adjust_get_payload")
                    .logs("adjust Is Active get_payload:code is error\uFF1A" +  code)
                    .build());
        }
    }

    /**
     * Serves VIP-mall Adjust links with the Adjust handler but reports the result under the
     * VipMall type, and never caches it, so getPayloadWithCache cannot return it. With a code, the
     * exchange goes to CGVipMallShortLinkPresenter using Adjust's request URL. Without one, the
     * URI payload is delivered even when it is empty.
     */
    private void handlePayloadVipMall(String code, Uri uriAdjust) {
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)) {
            handler = handlerHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
        }
        if (handler == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.CGParamsError.getErrCode())
                    .methodName("handlePayloadVipMall")
                    .logs("handlePayloadVipMall handler is null:" + CGBuildShortLinkType.CGBuildShortLinkTypeAdjust.name())
                    .build());
            return;
        }

        // Set before the code check, so the flag is true even when no payload comes out of the
        // link.
        ContextConstantUtils.setNormalKV(WEB_SHOP_PAYMENT_FLAG, true);

        if (!TextUtils.isEmpty(code)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("handlePayloadVipMall")
                    .logs("handlePayloadVipMall Is Active get_payload:code= " + code)
                    .build());
            // May be null if no Adjust config with a URL was registered; the value is passed on
            // unchanged.
            String requestUrl = requestPayloadUrlHashMap.get(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);

            CGVipMallShortLinkPresenter.getInstance()
                    .requestPayload(code, requestUrl,  uriAdjust, CGBuildShortLinkType.CGBuildShortLinkTypeVipMall, handler);
        } else {
            try {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "adjust")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("handlePayloadVipMall")
                        .logs("handlePayloadVipMall Is Active get_payload:code is error\uFF1A" +  code)
                        .build());
                if (uriAdjust != null) {
                    String payload = getEncodingParams(uriAdjust, PAYLOAD);
                    handler.OnPayLoadResult(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeVipMall);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .errorCode(CGError.CGParamsError.getErrCode())
                        .methodName("handlePayloadVipMall")
                        .logs("handlePayloadVipMall  uriAdjust.getQueryParameter(payload) error " + e.getMessage())
                        .build());
            }
        }
    }

    /**
     * Posts the stored code for the type to its request URL and hands the JSON reply to
     * ParseResponseCodeTOPayload. A missing URL is reported with FacebookGetPayloadFailed whatever
     * the type. On failure, Adjust falls back to the URI's own payload and reports no error, while
     * every other type gets the error and a null payload.
     */
    private void getPayloadWithNetWork(CGBuildShortLinkType type, ICGPayLoadResultHandler handler) {
        String requestUrl = requestPayloadUrlHashMap.get(type);
        String code = codeHashMap.get(type);

        if (TextUtils.isEmpty(requestUrl)) {
            CGError error = CGError.FacebookGetPayloadFailed;
            error.setExtra("get wrong requestUrl from fpcs config!");
            handler.OnPayLoadResult(error,  "", type);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("getPayloadWithFb")
                    .logs(error.toJsonString())
                    .build());
            return;
        }
        // Same body shape as getDeeplinkParams: code, type "app", and bi_data only when non-empty.
        final Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("type", "app");
        String biBase = getBiBaseDataProperties("");
        if (!TextUtils.isEmpty(biBase)) {
            map.put("bi_data", biBase);
        }

        LogUtil.terminal(LogUtil.LogType.d,  null,
                CGShortLinkManager.LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestUrl, map));

        CGURLRequestUtils.CGJsonRequest(requestUrl, map, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                ParseResponseCodeTOPayload(response, map, type,  handler);
            }

            @Override
            public void onFail(CGError error) {

                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("getPayloadWithFb")
                        .logs("uriAdjust.getQueryParameter(payload) onFail " + error.toJsonString())
                        .build());

                // The Adjust fallback delivers only a non-empty decoded payload; if the URI has
                // none, the Adjust handler hears nothing from this failure.
                if (type == CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    try {
                        Uri uriAdjust = uriHashMap.get(type);
                        if (uriAdjust != null) {
                            String payload = getEncodingParams(uriAdjust, PAYLOAD);
                            if (!TextUtils.isEmpty(payload)) {
                                payloadHashMap.put(type, payload);
                                handler.OnPayLoadResult(null, payload, type);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("getPayloadWithFb")
                                .logs("CGBuildShortLinkTypeAdjust  uriAdjust.getQueryParameter(payload) error " + e.getMessage())
                                .build());
                    }
                }
                if (type != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                    handler.OnPayLoadResult(error, null, type);
                }
            }
        });
    }

    /**
     * Takes the payload from the "param" object of the reply, for example
     * {"param":{"payload":"abc"}} gives "abc". A non-empty payload is cached and delivered.
     * Otherwise the cache entry is removed, and every type except Adjust is told "". Adjust stays
     * silent here, because its fallback to the URI payload runs only when the request fails.
     */
    public void ParseResponseCodeTOPayload(JSONObject jsonObject, Map<String, String> paramsMap, CGBuildShortLinkType type, ICGPayLoadResultHandler handler) {
        JSONObject param = jsonObject.optJSONObject("param");
        String payload = (param != null && param.has("payload")) ? param.optString("payload") : null ;
        if (!TextUtils.isEmpty(payload)) {
            payloadHashMap.put(type, payload);
            handler.OnPayLoadResult(null, payload, type);

            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseResponseCodeTOPayload")
                    .eTag("Success")
                    .eventParams(paramsMap.toString())
                    .logs("ParseResponseCodeTOPayload success:payload= " + payload)
                    .build());
        } else {
            payloadHashMap.remove(type);
            if (type != CGBuildShortLinkType.CGBuildShortLinkTypeAdjust) {
                handler.OnPayLoadResult(null, "", type);
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("get_payload")
                    .eTag("onSuccess")
                    .eventParams(paramsMap.toString())
                    .logs("get image short link error: " + "payload is null")
                    .build());
        }
    }

    /**
     * Handles a deep link delivered later instead of through the launch intent. It needs a current
     * activity, whose intent data is cleared for mobile_native links. Only the adjust and
     * mobile_native cg_type values are acted on; other values are ignored. Errors are caught and
     * logged, so a malformed link never reaches the caller.
     */
    @Override
    public void parseDelayDeeplinkPayload(Uri uri) {
        try {
            if (null == uri) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("parse_url")
                        .logs("parseDelayDeeplinkPayload uri is null")
                        .build());
                return;
            }
            Activity activity = ContextConstantUtils.getCurrentActivity();
            if (null == activity) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("parse_url")
                        .logs("parseDelayDeeplinkPayload activity or Intent is null")
                        .build());
                return;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("parse_url")
                    .logs("parseDelayDeeplinkPayload uri\uFF1A" + uri)
                    .build());

            Intent intent = activity.getIntent();
            // getQueryParameter throws on opaque URIs; the surrounding catch turns that into a
            // logged error.
            if (ADJUST_TYPE.equals(uri.getQueryParameter("cg_type"))) {
                ParseAdjustPayload(uri, intent);
            }else if (MOBILE_NATIVE_TYPE.equals(uri.getQueryParameter("cg_type"))) {
                CGBuildShortLinkType type = null;
                // Clears the activity's current intent data, not the passed URI, so a pending
                // launch link is not parsed again by onResume.
                intent.setData(null);
                // webshop_cn_login is checked first, so it wins if both checks could ever pass.
                if (actionIsWebShop(uri)) {
                    type = CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN;
                } else if (actionIsWebShopByAction("webshop_login", uri)) {
                    type = CGBuildShortLinkType.CGBuildShortLinkTypeWebShop;

                    // Outside China only; a CN web-shop link never sets the flag here.
                    if (!ContextConstantUtils.IS_CHINA) {
                        ContextConstantUtils.setNormalKV(WEB_SHOP_PAYMENT_FLAG, true);
                    }
                }

                // A web-shop link with no registered strategy is dropped silently.
                if (type != null) {
                    ParseStrategy parseStrategy = parseStrategyMap.get(type);
                    if (parseStrategy != null) {
                        parseStrategy.ParseSchemePayload(uri);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("ParseDelayDeeplinkPayload")
                    .eTag("error")
                    .logs("Parse Delay Deeplink Payload error: " + e.getMessage())
                    .build());
        }
    }

    /**
     * Same mapping as the mobile_native branch of parseDelayDeeplinkPayload, but the type comes
     * from getCGBuildShortLinkType. The caller clears the intent data first.
     */
    private void parseSchemePayloadMobile(Uri uri) {
        if (null == uri) {
            return;
        }
        CGBuildShortLinkType type = getCGBuildShortLinkType(uri);
        if (type != null) {
            if (!ContextConstantUtils.IS_CHINA && CGBuildShortLinkType.CGBuildShortLinkTypeWebShop.equals(type))  {
                ContextConstantUtils.setNormalKV(WEB_SHOP_PAYMENT_FLAG, true);
            }
            ParseStrategy parseStrategy = parseStrategyMap.get(type);
            if (parseStrategy != null) {
                parseStrategy.ParseSchemePayload(uri);
            }
        }
    }

    /**
     * Android's getQueryParameterNames throws UnsupportedOperationException for opaque URIs such
     * as "mailto:x"; the catch turns that, like a null argument, into false.
     */
    public static boolean containsParameter(Uri uri, String parameter) {
        if(uri == null || parameter == null){
            return false;
        }
        try {
            return uri.getQueryParameterNames().contains(parameter);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Main entry for links that launch or resume the app. The URI comes from the intent data, or
     * from the target_url of the App Links "al_applink_data" extra when there is no data. It is
     * then dispatched by cg_type; a link with fbclid and no cg_type is treated as a Facebook
     * share; anything else is treated as a bare code path. Every branch that accepts a link nulls
     * the intent data, so the same link is not handled twice.
     */
    @Override
    public void onResume() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (null == activity || null == activity.getIntent()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("parse_url")
                    .logs("activity or Intent is null")
                    .build());
            return;
        }
        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        if (null == uri) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("al_applink_data")
                    .logs("uri is null \uFF0Cget al_applink_data extra ")
                    .build());
            try {
                Bundle bundle = intent.getExtras();
                if (null != bundle) {
                    // The App Links extra is a nested Bundle; only a non-empty target_url replaces
                    // the missing data URI.
                    Bundle al_data = bundle.getBundle("al_applink_data");
                    if (null != al_data) {
                        String targetUrl = al_data.getString("target_url");
                        if (!TextUtils.isEmpty(targetUrl)) {
                            uri = Uri.parse(targetUrl);
                        }
                    }
                }
            }catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("al_applink_data")
                        .logs("al_applink_data extra Exception\uFF1A" + e.toString())
                        .build());
            }
        }


        if (uri != null) {
            try {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("parse_url")
                        .logs("get url:" + uri)
                        .build());
                if(containsParameter(uri, "cg_type")){
                    String type = uri.getQueryParameter("cg_type");
                    // An unrecognised cg_type falls through to ParsePayload, which treats the path
                    // as a code.
                    switch (type) {
                        case ADJUST_TYPE:
                            ParseAdjustPayload(uri, intent);
                            break;
                        case FB_SHARE_TYPE:
                            ParseFbPayload(uri, intent);
                            break;
                        case FIREBASE_TYPE:
                            ParseFirebasePayload(uri, intent);
                            break;
                        case MOBILE_NATIVE_TYPE:
                            // Cleared before parsing so a failure in the strategy cannot make the
                            // link be handled again on the next resume.
                            intent.setData(null);
                            parseSchemePayloadMobile(uri);
                            break;
                        default:
                            ParsePayload(uri, intent);
                            break;
                    }
                }else if (containsParameter(uri, "fbclid")) {
                    String tmp = uri.toString();
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("parse_url")
                            .logs("fbclid get url:" + tmp)
                            .build());
                    String[] components = tmp.split("\\?");
                    tmp = components[0];

                    uri = Uri.parse(tmp);
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("parse_url")
                            .logs("fbclid get uri:" + uri)
                            .build());
                    ParseFbPayload(uri, intent);
                }else {
                    ParsePayload(uri, intent);
                }
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("applink_cg_type")
                        .logs("applink_cg_type extra Exception\uFF1A" + e.toString())
                        .build());
            }
        }
    }

    /**
     * Handles cg_type=firebase links. The code must be all lowercase letters and sender_id must be
     * present, or the link is dropped after its intent data was already cleared. A valid link
     * reports install attribution, then decodes, caches and delivers the payload. The cache is
     * written even without a handler, so a handler registered later receives it.
     */
    private void ParseFirebasePayload(Uri uri, Intent intent) {
        CGBuildShortLinkType type = CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
        ICGPayLoadResultHandler handler = null;
        if (handlerHashMap.containsKey(type)) {
            handler = handlerHashMap.get(type);
        }
        if (uri != null && FIREBASE_TYPE.equals(uri.getQueryParameter("cg_type"))) {
            intent.setData(null);
            String sender_id = uri.getQueryParameter("sender_id");
            String code = uri.getQueryParameter("code");

            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("requestPayload_fail")
                    .logs(String.format("requestPayload: code %s,sender_id:%s", code, sender_id))
                    .build());
            String payload;
            // isCode also rejects null, so a link without a code parameter stops here.
            if (!isCode(code) || TextUtils.isEmpty(sender_id) ) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("requestPayload_fail")
                        .logs("requestPayload: code or senderId dismatch. link:" + uri)
                        .build());
                return;
            }
            // Attribution is sent before the payload check, so a valid link with an empty payload
            // is still reported.
            sendEventFromShortlink(sender_id, code);
            payload = getEncodingParams(uri, PAYLOAD);
            if (TextUtils.isEmpty(payload)) {
                return;
            }
            payloadHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase, payload);

            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("requestPayload_success")
                    .logs("requestPayload: firebase analysis payload is " + payload)
                    .build());

            if (handler != null) {
                handler.OnPayLoadResult(null, payload, CGBuildShortLinkType.CGBuildShortLinkTypeFirebase);
            }
        }
    }

    /**
     * Treats the URI path as the code. "/abcd" becomes "abcd" after the leading slash is dropped,
     * while "/ab/cd" becomes "ab/cd" and fails isCode because of the slash. A valid code is
     * exchanged by getDeeplinkParams, which learns the link type from the reply.
     */
    private void ParsePayload(Uri uri, Intent intent) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            path = path.substring(1);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("ParsePayload")
                .logs("ParsePayload path is " + path)
                .build());

        if (!isCode(path)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("ParseFbPayload")
                    .logs("ParseFbPayload code Mismatch: uri" + uri)
                    .build());

            return;
        }
        getDeeplinkParams(path, intent);
    }

    /**
     * Maps a cg_type or response type string to a link type. mobile_native, firebase-style
     * unknowns and "" all return null for anything except the three listed values. The argument
     * must not be null, because a switch on a null String throws NullPointerException.
     */
    public static CGBuildShortLinkType fromString(String type) {
        switch (type) {
            case ADJUST_TYPE:
                return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
            case FIREBASE_TYPE:
                return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
            case FB_SHARE_TYPE:
                return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
        }
        return null;
    }

    /**
     * Exchanges a bare path code using the global requestPayloadUrl, because the type is only
     * known from the reply's "type" field. The intent data is cleared only on success, so after a
     * failed request the same link is parsed again on the next onResume. Without a registered
     * handler nothing is cached, but the stored code lets setDelegateMonitorPayloadWithConfig
     * fetch the payload later for Facebook and Adjust.
     */
    private void getDeeplinkParams(String code, final Intent intent) {
        if (TextUtils.isEmpty(requestPayloadUrl)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("requestPayloadUrl is empty")
                    .build());
            return;
        }
        final Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("type", "app");
        String biBase = getBiBaseDataProperties("");
        if (!TextUtils.isEmpty(biBase)) {
            map.put("bi_data", biBase);
        }
        LogUtil.terminal(LogUtil.LogType.d,  null,
                CGShortLinkManager.LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestPayloadUrl, map));

        CGURLRequestUtils.CGJsonRequest(requestPayloadUrl, map, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(LogUtil.LogType.d,  null,
                        CGShortLinkManager.LOG_TAG, String.format("getDeeplinkParams: %s", jsonObject));
                String typeStr = jsonObject.optString("type");
                JSONObject param = jsonObject.optJSONObject("param");
                String actionStr = (param != null && param.has("action")) ? param.optString("action") : null;
                CGBuildShortLinkType  type = fromString(typeStr);
                // VIP-mall replies leave the stored Adjust code and cache alone, so a normal
                // Adjust payload is not replaced by a VIP-mall one.
                if (type != null && !"vip_mall_login".equals(actionStr)) {
                    payloadHashMap.remove(type);
                    codeHashMap.put(type, code);
                }

                intent.setData(null);
                if (type != null) {
                    String paramPayload = (param != null && param.has(PAYLOAD)) ? param.optString(PAYLOAD) : null;

                    if (!TextUtils.isEmpty(paramPayload)) {
                        ICGPayLoadResultHandler handler = handlerHashMap.get(type);
                        if (handler != null) {
                            // A VIP-mall payload is reported under the VipMall type and sets the
                            // web-shop flag, but is not cached.
                            if (CGBuildShortLinkType.CGBuildShortLinkTypeAdjust.equals(type) && "vip_mall_login".equals(actionStr)) {
                                ContextConstantUtils.setNormalKV(WEB_SHOP_PAYMENT_FLAG, true);
                                handler.OnPayLoadResult(null, paramPayload, CGBuildShortLinkType.CGBuildShortLinkTypeVipMall);
                            } else {
                                payloadHashMap.put(type, paramPayload);
                                handler.OnPayLoadResult(null, paramPayload, type);
                            }
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("get_payload_from_network")
                                .eTag("onSuccess")
                                .eventParams(map.toString())
                                .logs(String.format("get_payload_from_network success:payload = %s,type=%s", paramPayload, type))
                                .build());
                    } else {
                        // An empty payload removes the cache entry without calling the handler.
                        payloadHashMap.remove(type);
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, "facebook")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("get_payload_from_network")
                                .eTag("onSuccess")
                                .eventParams(map.toString())
                                .logs("get image short link error: " + "payload is null")
                                .build());
                    }
                }
            }

            @Override
            public void onFail(CGError error) {

                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("get_payload_from_network")
                        .logs("uriAdjust.getQueryParameter(payload) onFail " + error.toJsonString())
                        .build());
            }
        });
    }

    private void ParseFbPayload(Uri uri, Intent intent) {
        if (uri != null) {
            try{
                String tmp = uri.toString();
                if (!TextUtils.isEmpty(tmp)) {
                    String[] components = tmp.split("\\?");
                    tmp = components[0];

                    String[] pathComponents = tmp.split("/");
                    String path = null;
                    if (FB_SHARE_TYPE.equals(uri.getQueryParameter("cg_type"))) {
                        path = uri.getQueryParameter("code");
                    } else if (pathComponents.length == 4 && SCHEME_HOST.equals(uri.getHost())) {
                        path = pathComponents[pathComponents.length - 1];
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("fbshare")
                            .logs("path is " + path)
                            .build());
                    if (!isCode(path)) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("ParseFbPayload")
                                .logs("code Mismatch: uri" + uri)
                                .build());
                        return;
                    }

                    // The old payload is removed before the new code is stored, so
                    // getPayloadWithType cannot answer from a previous link's cache.
                    payloadHashMap.remove(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
                    codeHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook, path);

                    intent.setData(null);
                    if (intent.getExtras() != null) {
                        intent.removeExtra("al_applink_data");
                    }
                    getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
                }
            }catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("ParseFbPayload")
                        .eTag("error")
                        .logs("get image short link error: " + e.getMessage())
                        .build());
            }
        }
    }

    /**
     * Handles Adjust links. Non-VIP links are first passed to the Adjust helper and reported for
     * attribution. The code is then read and the intent data cleared. VIP-mall links branch to
     * handlePayloadVipMall without touching the Adjust maps. Other links store code, URI and an
     * empty cache entry before handlePayloadAdjust resolves the payload.
     */
    private void ParseAdjustPayload(Uri uriAdjust, Intent intent) {
        if (uriAdjust != null) {
            try {
                // actionIsVipMall is checked twice, here and below; both checks read the same
                // query parameter, so they give the same answer.
                if (!actionIsVipMall(uriAdjust)) {
                    appWillOpenUrl(uriAdjust);
                    sendEventFromShortLinkAdjust(uriAdjust);
                }

                String tmp = uriAdjust.toString();
                if (!TextUtils.isEmpty(tmp)) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("adjust_deeplink")
                            .logs("url is " + tmp)
                            .build());
                    String code = uriAdjust.getQueryParameter("code");
                    if (intent != null) {
                        intent.setData(null);
                    }

                    if (actionIsVipMall(uriAdjust)) {
                        handlePayloadVipMall(code, uriAdjust);
                        return;
                    }

                    // "" rather than null, because ConcurrentHashMap rejects null values.
                    codeHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, TextUtils.isEmpty(code) ? "" : code);
                    uriHashMap.put(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, uriAdjust);
                    // Removed so that handlePayloadAdjust and later cache reads see only this
                    // link's payload.
                    payloadHashMap.remove(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
                    handlePayloadAdjust();
                }
            }catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("ParseAdjustPayload")
                        .eTag("error")
                        .logs("ParseAdjustPayload error: " + e.getMessage())
                        .build());
            }
        }
    }

    /**
     * Drops the handlers, cached payloads, codes, request URLs and Adjust URI. parseStrategyMap
     * and the global requestPayloadUrl are left as they are. Handlers must be registered again
     * before payloads can be delivered.
     */
    @Override
    public void onDestroy() {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGShortLinkManager.LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setDelegateMonitorPayloadWithConfig")
                .logs(String.format("onDestroy"))
                .build());
        if (handlerHashMap != null) {
            handlerHashMap.clear();
        }

        if (payloadHashMap != null) {
            payloadHashMap.clear();
        }

        if (codeHashMap != null) {
            codeHashMap.clear();
        }

        if (requestPayloadUrlHashMap != null) {
            requestPayloadUrlHashMap.clear();
        }

        if (uriHashMap != null) {
            uriHashMap.clear();
        }
    }

    /**
     * Converts each top-level field of a Gson object to a string, for example {"a":1,"b":true}
     * becomes {"a":"1","b":"true"}. Values must be primitives; a nested object or JSON null makes
     * getAsString throw. Null input returns null.
     */
    public Map<String, String> transformJsonToMap(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(jsonObject.size());
        Set<String> keySet = jsonObject.keySet();
        for(String key: keySet){
            String value = jsonObject.get(key).getAsString();
            map.put(key, value);
        }
        return map;
    }

    /**
     * Accepts only one or more lowercase ASCII letters: the pattern allows none, but empty text is
     * rejected first. "abc" passes, while "Abc", "ab1" and "ab/c" fail. matches() requires the
     * whole text to fit the pattern.
     */
    private boolean isCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Pattern p = Pattern.compile("[a-z]*");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Decodes a percent-encoded code as UTF-8 and returns "" on empty input or on any failure.
     * Replacing '+' with "%2B" first keeps a literal plus, which URLDecoder would otherwise turn
     * into a space: "a+b%20c" becomes "a%2Bb%20c" and then "a+b c".
     */
    private String decodeUrl(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        try {
            try {
                code.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                code = code.replaceAll("\\+", "%2B");
                return URLDecoder.decode(code, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }


    /**
     * Reports a Firebase share install through CGBi, which is reached by reflection so this class
     * works without the BI module. The sender id and token are saved to local storage. If a user
     * is already logged in, they are also reported as a login with receiver_id and new_user "0",
     * and the saved values are wiped. The saved values therefore remain only while no user is
     * logged in.
     */
    private void sendEventFromShortlink(String sender_id, String token) {
        if (!TextUtils.isEmpty(sender_id) && !TextUtils.isEmpty(token)) {
            HashMap map = new HashMap();
            map.put("sender_id", sender_id);
            map.put("token", token);

            Object cgbi = null;
            try {
                // A reflection failure leaves cgbi null, which skips both BI calls but still saves
                // the values.
                cgbi = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi","getInstance", null);
                if (cgbi != null) {
                    ReflectionUtils.invokeInstanceMethod(cgbi, "installedFromShortLink", new Class[]{HashMap.class}, map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"CONTEXT_UTILS_SENDER_ID", sender_id);
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"CONTEXT_UTILS_TOKEN", token);
            if (!TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
                map.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
                map.put("new_user", "0");
                if (cgbi != null) {
                    try {
                        ReflectionUtils.invokeInstanceMethod(cgbi, "loginFromShortLink", new Class[]{HashMap.class}, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
            }

        }
    }

    /**
     * Forwards the link to the Adjust helper by reflection; any exception from the call is printed
     * and ignored, so link handling continues without it.
     */
    private void appWillOpenUrl(Uri adjustUrl){
        try {
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                    "appWillOpenUrl", new Class[]{Uri.class}, new Object[]{adjustUrl});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a query parameter decoded once more with URLDecoder, and "" instead of null.
     * getQueryParameter already decodes once, so "%2541" arrives as "%41" and ends as "A". A value
     * that decodes to a lone "%" makes URLDecoder fail, and urlDecode turns that into "". Opaque
     * URIs are rejected before getQueryParameter, which would throw on them.
     */
    public static String getEncodingParams(Uri uri, String key) {
        if (uri == null || key == null || key.isEmpty() || uri.isOpaque()) {
            return "";
        } else {
            String param = uri.getQueryParameter(key);
            if (TextUtils.isEmpty(param)) {
                return "";
            } else {
                return urlDecode(param);
            }
        }
    }

    /**
     * UTF-8 URL decoding that turns '+' into a space and returns "" for empty input or malformed
     * escapes such as "%4".
     */
    public static String urlDecode(String value) {
        String res;
        try {
            if (TextUtils.isEmpty(value)) {
                return "";
            } else {
                res = URLDecoder.decode(value,"UTF-8");
            }
            return res;
        } catch (Exception e) {
            return "";
        }
    }

    private boolean actionIsVipMall(Uri uri) {
        if (uri == null) {
            return false;
        }
        String action = uri.getQueryParameter("action");
        return "vip_mall_login".equals(action);
    }

    /**
     * Same test as actionIsWebShopByAction("webshop_cn_login", uri); the catch covers opaque URIs,
     * on which getQueryParameter throws.
     */
    private boolean actionIsWebShop(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            String action = uri.getQueryParameter("action");
            return "webshop_cn_login".equals(action);
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * actionWebShop must be non-null; a null action in the URI simply yields false.
     */
    private boolean actionIsWebShopByAction(String actionWebShop, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            String action = uri.getQueryParameter("action");
            return actionWebShop.equals(action);
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * The CN action is tested first; a URI with neither action gives null, and callers then skip
     * the strategy.
     */
    private CGBuildShortLinkType getCGBuildShortLinkType(Uri uri) {
        if (actionIsWebShopByAction("webshop_cn_login", uri)) {
            return CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN;
        } else if (actionIsWebShopByAction("webshop_login", uri)) {
            return CGBuildShortLinkType.CGBuildShortLinkTypeWebShop;
        }
        return null;
    }

    /**
     * Reports Adjust-link attribution through CGBi as a JSON string. Values here pass through
     * getEncodingParams, so they are decoded twice, unlike the Firebase path. Without both
     * sender_id and code, nothing is sent or saved. With a logged-in user, a login event is added
     * and the saved sender id and token are wiped, as in sendEventFromShortlink.
     */
    private void sendEventFromShortLinkAdjust(Uri adjustUrl) {
        if (null == adjustUrl) {
            return;
        }
        String token = getEncodingParams(adjustUrl, "code");
        String sender_id = getEncodingParams(adjustUrl, "sender_id");

        JsonObject shortLinkAdjustParamsObject = parseJsonObject(adjustUrl);
        if(null != shortLinkAdjustParamsObject) {
            try {
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi","installedFromShortLinkInner", new Class[]{String.class}, new Object[]{shortLinkAdjustParamsObject.toString()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"CONTEXT_UTILS_SENDER_ID", sender_id);
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"CONTEXT_UTILS_TOKEN", token);
            if (!TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
                shortLinkAdjustParamsObject.addProperty("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
                // Added to the same object after the install call, so only the login event carries
                // receiver_id and new_user.
                shortLinkAdjustParamsObject.addProperty("new_user", "0");
                try {
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi","loginFromShortLinkInner", new Class[]{String.class}, new Object[]{shortLinkAdjustParamsObject.toString()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
                LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
            }
        }
    }

    /**
     * Builds the attribution object, or null if sender_id or code is missing. For example
     * "...?code=abc&sender_id=42&campaign=x" gives
     * {"scene":"","adgroup":"","campaign":"x","creative":"","sender_id":"42","token":"abc"}: the
     * link's code is sent under the key "token".
     */
    private JsonObject parseJsonObject(Uri adjustUrl) {
        if(null == adjustUrl) {
            return null;
        }
        String scene = getEncodingParams(adjustUrl, "scene");
        String campaign = getEncodingParams(adjustUrl, "campaign");
        String creative = getEncodingParams(adjustUrl, "creative");
        String adgroup = getEncodingParams(adjustUrl, "adgroup");
        String token = getEncodingParams(adjustUrl, "code");
        String sender_id = getEncodingParams(adjustUrl, "sender_id");
        if(TextUtils.isEmpty(sender_id) || TextUtils.isEmpty(token)) {
            return null;
        }
        JsonObject jsonObject = null;
        jsonObject = new JsonObject();
        jsonObject.addProperty("scene", scene == null ? "" : scene);
        jsonObject.addProperty("adgroup", adgroup == null ? "" : adgroup);
        jsonObject.addProperty("campaign", campaign == null ? "" : campaign);
        jsonObject.addProperty("creative", creative == null ? "" : creative);

        if (!TextUtils.isEmpty(sender_id))  {
            jsonObject.addProperty("sender_id", sender_id);
        }
        if (!TextUtils.isEmpty(token)) {
            jsonObject.addProperty("token", token);
        }
        return jsonObject;
    }

    /**
     * Asks CGBi by reflection for its base data string and returns null when the call fails. Every
     * caller in this class passes "" and adds bi_data only when the result is non-empty.
     */
    public static String getBiBaseDataProperties(String lastPage) {

        String biBaseDataProperties = null;
        try {
            biBaseDataProperties = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi","getBiBaseDataProperties", new Class[]{String.class}, new Object[]{lastPage});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return biBaseDataProperties;
    }
}
