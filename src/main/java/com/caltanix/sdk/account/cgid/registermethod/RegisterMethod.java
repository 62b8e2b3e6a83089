/*
 * Exposes native account-ID operations to a web page through bridge handlers registered on a
 * CGSWebView, covering registration and binding, storing and reading local ID info, switching,
 * closing the UI, logout, BI event reporting, listing social bind platforms and runtime permission
 * checks. Each handler receives the page's string payload, parses it into a JsonObject where it
 * needs input, acts through singletons such as CGIdHelper, CGLoginSession, CGAccount and CGBi, and
 * answers through its CallBackFunction with a BaseResponse serialized by the web view's Gson.
 * Replies mark the outcome with success "1" or "0" and, on failure, a CGSWebError. registerMethod
 * installs every handler at once, and the switch handler leaves its callback in the shared
 * switchFunction field instead of answering itself.
 */
package com.caltanix.sdk.account.cgid.registermethod;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.webview.BridgeHandler;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.CallBackFunction;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Holds no state besides switchFunction, so one instance can register handlers on a web view and
 * the handlers reach everything else through singletons.
 */
public class RegisterMethod {
    /**
     * Set only by the cgid_cgidSwitch handler on the UI thread, right before tryBindElseLoginCgid
     * runs; this class never invokes it, so answering the page in that branch depends on whoever
     * reads this public field.
     */
    public CallBackFunction switchFunction;

    private final static String TAG = "RegisterMethod";

    /**
     * html 跳转native的register方法
     * @param webView
     */
    public void registerMethodRegister(CGSWebView webView){

        // A null view is ignored silently; registerMethod applies the same guard before calling
        // the other register methods, which lack their own.
        if (webView == null) {
            return;
        }

        // Handles "cgid_register": a successful registration result either gets stored for later,
        // when its fpid differs from the current session, or is bound to the current account
        // through a login_with_sns request.
        webView.registerHandler("cgid_register", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                // Any exception from parsing or from handleRegisterSuccess, such as a missing
                // field making getAsString run on null, or "data" not being an object, ends up
                // here and is answered as a parameter format error.
                try {

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("CGIDEventConstant.REGISTER")
                            .logs("CGIDEventConstant.REGISTER")
                            .build());

                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);

                    handleRegisterSuccess(payloadJson, function, webView.gson);
                } catch (Exception e) {
                    handleRegisterError(function, webView.gson);
                }
            }
        });
    }

    /**
     * 处理注册成功的逻辑
     *
     * @param payloadJson      负载JSON对象
     * @param function         回调函数
     * @param responseGson     Gson对象
     */
    private void handleRegisterSuccess(JsonObject payloadJson, CallBackFunction function, Gson responseGson) {
        // A payload whose status is not "1" or that lacks "data" returns here without invoking the
        // callback, so the page receives no reply for it.
        if (!isRegisterSuccess(payloadJson)) {
            return;
        }

        JsonObject dataJson = getDataJson(payloadJson);

        // The fpid in the result is compared with the session's; a mismatch, including a session
        // with no fpid, keeps the info for later rather than binding it to a different account.
        if (!isResultFpidMatched(getResultFpid(dataJson))) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("isResultFpidMatched" + "  false")
                    .logs("isResultFpidMatched false")
                    .build());

            handleFpidMismatch(dataJson, function, responseGson);
        } else {
            // Both values are read only on the matching path; if either key is absent, get returns
            // null and getAsString throws, which the bridge handler reports as a format error.
            String cgSocialId = dataJson.get("cg_social_id").getAsString();
            String accessToken = dataJson.get("access_token").getAsString();

            bindCGID(getCGIDInfoBean(dataJson), cgSocialId, accessToken, function, responseGson);
        }
    }

    /**
     * 判断注册是否成功
     *
     * @param payloadJson 负载 JSON 对象
     * @return 如果注册成功，返回 true；否则，返回 false
     */
    private boolean isRegisterSuccess(JsonObject payloadJson) {
        // Status is compared as a string; a JSON number 1 also matches, because Gson renders it as
        // "1" through getAsString, while a boolean true or "01" does not.
        return payloadJson.has("status") && "1".equals(payloadJson.get("status").getAsString())
                && payloadJson.has("data");
    }

    /**
     * 获取数据 JSON 对象
     *
     * @param payloadJson 负载 JSON 对象
     * @return 数据 JSON 对象
     */
    private JsonObject getDataJson(JsonObject payloadJson) {
        // Throws ClassCastException when "data" exists but is not a JSON object, which the
        // handler's catch turns into a format error.
        return payloadJson.getAsJsonObject("data");
    }

    /**
     * 获取结果 FPID
     *
     * @param dataJson 数据 JSON 对象
     * @return 结果 FPID
     */
    private String getResultFpid(JsonObject dataJson) {
        // A missing "fpid" makes get return null and getAsString throw, so the fpid check is never
        // reached without a value.
        return dataJson.get("fpid").getAsString();
    }

    /**
     * 判断结果 FPID 是否匹配
     *
     * @param resultFpid 结果 FPID
     * @return 如果结果 FPID 匹配，返回 true；否则，返回 false
     */
    private boolean isResultFpidMatched(String resultFpid) {
        // resultFpid is non-null here, so the call cannot throw even when the session fpid is
        // null; that case simply counts as a mismatch.
        return resultFpid.equals(CGLoginSession.getInstance().getFpid());
    }

    /**
     * 处理 FPID 不匹配的逻辑
     *
     * @param dataJson         数据 JSON 对象
     * @param function         回调函数
     * @param responseGson     Gson 对象
     */
    private void handleFpidMismatch(JsonObject dataJson, CallBackFunction function, Gson responseGson) {
        // Keeps the registered info in CGIdHelper's register slot and replies success with no
        // result; bindCGID clears this slot after a later bind request.
        CGIdHelper.getInstance().setCgidInfoBeanRegister(getCGIDInfoBean(dataJson));
        function.onCallBack(responseGson.toJson(createSuccessResponse()));
    }

    /**
     * 获取 CGIDInfoBean 对象
     *
     * @param dataJson 数据 JSON 对象
     * @return CGIDInfoBean 对象
     */
    private CGIDInfoBean getCGIDInfoBean(JsonObject dataJson) {
        // Reads the nested "cgid_info" object; a missing key gives null, and Gson's fromJson
        // returns null for a null element.
        JsonObject cgidInfoJson = dataJson.getAsJsonObject("cgid_info");
        return new Gson().fromJson(cgidInfoJson, CGIDInfoBean.class);
    }

    /**
     * 绑定 CGID
     *
     * @param cgidInfoBean    CGIDInfoBean 对象
     * @param cgSocialId      CGID 社交 ID
     * @param accessToken     CGID 访问令牌
     * @param function        回调函数
     * @param responseGson    Gson 对象
     */
    private void bindCGID(CGIDInfoBean cgidInfoBean, String cgSocialId, String accessToken,
                          CallBackFunction function, Gson responseGson) {

        // The log carries the info bean's JSON and the social id, but not the access token.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bindCGID")
                .logs("bindCGID：" + cgidInfoBean.toJsonString() + " cgsocialid:" + cgSocialId)
                .build());

        // The fpid is re-read from the session rather than taken from the payload, although on
        // this path both are equal because the match check passed.
        HashMap<String, String> paramMaps = createBindCGIDParamMap(cgSocialId, accessToken, CGLoginSession.getInstance().getFpid());
        // The page is answered only from these listener callbacks: success stores the info
        // locally, an error returns a network failure carrying the CGError's JSON.
        RequestHelper.request(paramMaps, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject object) {
                handleBindCGIDSuccess(cgidInfoBean, function, responseGson);
            }

            @Override
            public void onError(CGError error) {
                handleBindCGIDError(function, responseGson, error);
            }
        });

        // Runs as soon as request() returns, without waiting for onSuccess or onError, so any info
        // kept by an earlier fpid mismatch is dropped once a bind is issued.
        CGIdHelper.getInstance().setCgidInfoBeanRegister(null);
    }

    /**
     * 创建绑定 CGID 的参数映射
     *
     * @param cgSocialId      CGID 社交 ID
     * @param accessToken     CGID 访问令牌
     * @param fpid            FPID
     * @return 参数映射
     */
    public HashMap<String, String> createBindCGIDParamMap(String cgSocialId, String accessToken, String fpid) {
        // Builds the login_with_sns request body; for cgSocialId "abc" the platform_id becomes
        // "cgid:abc", with social_type "cgid" and os "android" fixed.
        HashMap<String, String> paramMaps = new HashMap<>();
        paramMaps.put("method", "login_with_sns");
        paramMaps.put("platform_id", String.format("cgid:%s", cgSocialId));
        paramMaps.put("social_type", "cgid");
        paramMaps.put("os", "android");
        paramMaps.put("require_bound_info", "true");
        paramMaps.put("access_token", accessToken);
        // The game id comes from ContextConstantUtils, so it reflects whatever game context the
        // SDK holds when the request is built.
        paramMaps.put("game_id", ContextConstantUtils.getGameId());

        // fpid is sent only when non-empty; null or "" leaves the key out entirely rather than
        // sending an empty value.
        if (!TextUtils.isEmpty(fpid)) {
            paramMaps.put("fpid", fpid);
        }

        return paramMaps;
    }

    /**
     * 处理绑定 CGID 成功的逻辑
     *
     * @param cgidInfoBean    CGIDInfoBean 对象
     * @param function        回调函数
     * @param responseGson    Gson 对象
     */
    private void handleBindCGIDSuccess(CGIDInfoBean cgidInfoBean, CallBackFunction function, Gson responseGson) {
        // Stores the info before replying, so a cgid_inquireInfo call issued after the page gets
        // this reply sees the newly bound info.
        CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoBean);
        String responseJson = responseGson.toJson(createSuccessResponse());


        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleBindCGIDSuccess")
                .logs("handleBindCGIDSuccess" + responseJson)
                .build());

        function.onCallBack(responseJson);
    }

    /**
     * 处理绑定 CGID 失败的逻辑
     *
     * @param function        回调函数
     * @param responseGson    Gson 对象
     * @param error           错误对象
     */
    private void handleBindCGIDError(CallBackFunction function, Gson responseGson, CGError error) {
        // Failure replies use success "0" and the network-failure error, whose description is set
        // to the JSON of the CGError from the request.
        BaseResponse<JsonObject> errorResponse = new BaseResponse<>();
        errorResponse.success = "0";
        errorResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
        errorResponse.error.setDesc(error.toJsonString());
        String responseJson = responseGson.toJson(errorResponse);

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleBindCGIDError")
                .logs("handleBindCGIDError" + responseJson)
                .build());

        function.onCallBack(responseJson);
    }

    /**
     * 创建成功响应对象
     *
     * @return 成功响应对象
     */
    private BaseResponse<JsonObject> createSuccessResponse() {
        // A bare success reply: success "1" with no result or error set, used after both the
        // mismatch store and a successful bind.
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";
        return response;
    }

    /**
     * 处理注册错误
     *
     * @param function       回调函数
     */
    private void handleRegisterError(CallBackFunction function, Gson gson) {
        // Format errors carry no description, unlike getCGIDInfo's catch, which adds the exception
        // message.
        BaseResponse<JsonObject> paramFormatInvalidResponse = new BaseResponse<>();
        paramFormatInvalidResponse.success = "0";
        paramFormatInvalidResponse.error = CGSWebError.CGSWBErrorParamFormatInvalid;
        String responseJson = gson.toJson(paramFormatInvalidResponse);

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("handleRegisterError")
                .logs("handleRegisterError" + responseJson)
                .build());

        function.onCallBack(responseJson);
    }

    /**
     * html 跳转native的getCGIDInfo方法
     * @param webView
     */
    public void registerMethodGetCGIDInfo(CGSWebView webView) {
        // Handles "cgid_getCGIDInfo" by delegating to getCGIDInfo and always replying with
        // whatever response it builds.
        webView.registerHandler("cgid_getCGIDInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                BaseResponse<JsonObject> response = getCGIDInfo(data);
                String responseJson = webView.gson.toJson(response);

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodGetCGIDInfo")
                        .logs("registerMethodGetCGIDInfo" + responseJson)
                        .build());

                function.onCallBack(responseJson);
            }
        });
    }

    /**
     * Defaults to success "0", so a well-formed payload whose status is not "1" or lacks "data"
     * yields "0" with no error; only an exception adds a format error with its message.
     */
    public BaseResponse<JsonObject> getCGIDInfo(String data) {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "0";

        try {

            JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);

            if (payloadJson.has("status") && "1".equals(payloadJson.get("status").getAsString())
                    && payloadJson.has("data")) {

                JsonObject dataJson = payloadJson.getAsJsonObject("data");

                // Unlike the register flow, the whole "data" object is the info bean here, not a
                // nested "cgid_info"; the stored info replaces the local one without any fpid
                // check.
                CGIDInfoBean cgidInfoBean = new Gson().fromJson(dataJson, CGIDInfoBean.class);

                CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoBean);
                response.success = "1";


                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getCGIDInfo")
                        .logs("getCGIDInfo" + data)
                        .build());
            }

        } catch (Exception e) {
            response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
            response.error.setDesc(e.getMessage());
        }

        return response;
    }

    /**
     * html 跳转native的inquireCGIDInfo方法
     * @param webView
     */
    public void registerMethodInquireCGIDInfo(CGSWebView webView) {
        // Handles "cgid_inquireInfo" and always answers success "1", with the result being
        // whatever CGIdHelper currently holds locally, possibly null.
        webView.registerHandler("cgid_inquireInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BaseResponse<CGIDInfoBean> response = new BaseResponse<>();
                response.result = CGIdHelper.getInstance().getLocalCGIDInfo();
                response.success = "1";
                String responseJson = webView.gson.toJson(response);


                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodInquireCGIDInfo")
                        .logs("registerMethodInquireCGIDInfo:" + responseJson)
                        .build());

                function.onCallBack(responseJson);
            }
        });
    }

    /**
     * html 跳转native的CGIDSwitch方法
     * @param webView
     */
    public void registerMethodCGIDSwitch(CGSWebView webView) {
        // Handles "cgid_cgidSwitch": switch_type "1" starts a bind-or-login with the given social
        // id and token, while any other value clears the local info and replies success.
        webView.registerHandler("cgid_cgidSwitch", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BaseResponse<JsonObject> response = new BaseResponse<>();
                try {
                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodCGIDSwitch")
                            .logs("registerMethodCGIDSwitch payloadJson received")
                            .build());

                    // A missing switch_type makes getAsString throw, so the catch answers with a
                    // format error rather than falling into the clear branch.
                    String switchType = payloadJson.get("switch_type").getAsString();

                    if ("1".equals(switchType)) {
                        String cgSocialId = payloadJson.get("cg_social_id").getAsString();
                        String accessToken = payloadJson.get("access_token").getAsString();

                        // An empty id or token returns without invoking the callback, so the page
                        // gets no reply for this request.
                        if (TextUtils.isEmpty(cgSocialId) || TextUtils.isEmpty(accessToken)) {
                            return;
                        }
                        // Switching to the UI thread happens after validation; if there is no
                        // current activity, the NullPointerException from this call is caught
                        // below and reported as a format error.
                        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callback is stored instead of answered, and this branch
                                // sends no reply itself; whatever the account flow does must read
                                // switchFunction to answer the page.
                                switchFunction = function;
                                CGAccount.getInstance().tryBindElseLoginCgid(cgSocialId, accessToken);
                            }
                        });

                    }else {
                        CGIdHelper.getInstance().clearLocalCGidInfo();

                        response.success = "1";
                        function.onCallBack(webView.gson.toJson(response));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                    function.onCallBack(webView.gson.toJson(response));
                }

            }
        });
    }

    /**
     * html 跳转native的CGIDUIClose方法
     * @param webView
     */
    public void registerMethodCGIDUIClose(CGSWebView webView) {
        // Handles "cgid_UIClose": records the close type, then always closes the web view and
        // replies, even when the payload cannot be parsed.
        webView.registerHandler("cgid_UIClose", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BaseResponse<JsonObject> response = new BaseResponse<>();

                try {
                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodCGIDUIClose")
                            .logs("registerMethodCGIDUIClose payloadJson:" + payloadJson.toString())
                            .build());

                    // getAsInt also accepts a numeric string, so "2" and 2 both give 2; a missing
                    // key or non-numeric value throws and leads to a format error.
                    int closeType = payloadJson.get("close_type").getAsInt();

                    CGIdHelper.getInstance().setCGIDUIClose(closeType);

                    response.success = "1";

                } catch (Exception e) {
                    e.printStackTrace();
                    response.success = "0";
                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                }

                // Sits outside the try, so the web view closes and the callback fires on both
                // success and failure; the reply is sent after the close call returns.
                CGIdHelper.getInstance().closeWebView();
                function.onCallBack(webView.gson.toJson(response));
            }
        });
    }

    /**
     * html 跳转native的CGIDLogout方法
     * @param webView
     */
    public void registerMethodCGIDLogout(CGSWebView webView) {
        // Handles "cgid_cgidLogout" and always answers success "1"; the payload is only logged.
        webView.registerHandler("cgid_cgidLogout", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodCGIDLogout")
                        .logs("registerMethodCGIDLogout data:" + data)
                        .build());

                BaseResponse<JsonObject> response = new BaseResponse<>();
                response.success = "1";

                // Local info is cleared before CaltaNixCgidLogout runs, so that call already sees
                // no local info stored.
                CGIdHelper.getInstance().clearLocalCGidInfo();

                CGIdHelper.getInstance().CaltaNixCgidLogout();

                function.onCallBack(webView.gson.toJson(response));
            }
        });
    }

    /**
     * html 跳转native的biEvent方法
     * @param webView
     */
    public void registerMethodBIEvent(CGSWebView webView) {
        // Handles "cgid_biEvent", forwarding the payload to biEventReport and replying with its
        // result.
        webView.registerHandler("cgid_biEvent", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodBIEvent")
                        .logs("registerMethodBIEvent data:" + data)
                        .build());

                BaseResponse<JsonObject> response = biEventReport(data);

                function.onCallBack(webView.gson.toJson(response));
            }
        });
    }

    /**
     * Empty or null data gives success "0" with a missing-parameter error; otherwise success
     * starts as "1" and is reset to "0" only when parsing or field access throws.
     */
    public BaseResponse<JsonObject> biEventReport(String data) {
        BaseResponse<JsonObject> response = new BaseResponse<>();

        if (TextUtils.isEmpty(data)) {
            response.success = "0";
            response.error = CGSWebError.CGSWBErrorParamMissing;
            return response;
        }

        response.success = "1";

        try {
            JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);
            // When the parser returns null, nothing is reported but the reply still says success
            // "1", since that value was set before the try.
            if (payloadJson != null) {
                String eventName = payloadJson.get("event_name").getAsString();

                String eventData = null;
                // event_data is forwarded only when it is a JSON object, as its compact string; a
                // string, array or absent value is passed as null.
                if (CGSWebJsonUtils.gsonHasAndisJsonObject(payloadJson, "event_data")) {
                    JsonObject jsonObject = payloadJson.get("event_data").getAsJsonObject();
                    eventData = jsonObject.toString();
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("biEventReport")
                        .logs("biEventReport eventName:" + eventName + " eventData:" + eventData)
                        .build());

                // Every web event goes out under the sdk_collection category, with the page's
                // event_name as the inner event name.
                CGBi.getInstance().sdkInnerEventReport(eventName, BiSingleEventName.sdk_collection, eventData);

                response.success = "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.success = "0";
            response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
        }
        return response;
    }

    /**
     * html 跳转native的inquirePlatformType方法
     * @param webView
     */
    public void registerMethodInquirePlatformType(CGSWebView webView) {
        // Handles "cgid_inquirePlatformType", answering with the platform types from
        // CGDataControl's social bind list.
        webView.registerHandler("cgid_inquirePlatformType", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                List<String> list = CGDataControl.getSocialBindList();
                BaseResponse<JsonObject> response = getBindListResponse(list);

                String responseJson = webView.gson.toJson(response);

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("registerMethodInquirePlatformType")
                        .logs("registerMethodInquirePlatformType:" + responseJson)
                        .build());

                function.onCallBack(responseJson);
            }
        });
    }

    /**
     * Always succeeds; a null list leaves result unset, while a list such as ["a","b"] becomes
     * {"platform_types":["a","b"]} and an empty list gives an empty array.
     */
    public BaseResponse<JsonObject> getBindListResponse(List<String> list) {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";
        if (list != null) {
            JsonObject resultData = new JsonObject();

            JsonArray list1 = new JsonArray();

            for (String item : list) {
                list1.add(item);
            }

            resultData.add("platform_types", list1);
            response.result = resultData;
        }
        return response;
    }

    /**
     * html 跳转native的permissionGranted方法
     * @param webView
     */
    public void registerMethodPermissionGranted(CGSWebView webView) {
        // Handles "permission_granted": replies at once when the named permission is already held,
        // otherwise asks the system and replies from the permission-result listener.
        webView.registerHandler("permission_granted", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                BaseResponse<JsonObject> response = new BaseResponse<>();

                String permissionName = null;

                // Parse and field errors are only printed; a failed read leaves permissionName
                // null, which the empty check below turns into a format error.
                try {

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodPermissionGranted")
                            .logs("registerMethodPermissionGranted:" + data)
                            .build());

                    JsonObject payloadJson = CGSWebJsonUtils.parserJsonObject(data);
                    if (payloadJson != null) {
                        permissionName = payloadJson.get("permission").getAsString();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied into a final local so the anonymous listener below can capture it.
                String finalPermission = permissionName;
                if (TextUtils.isEmpty(finalPermission)) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("registerMethodPermissionGranted")
                            .logs("registerMethodPermissionGranted: permission is null")
                            .build());

                    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
                    response.success = "0";

                    function.onCallBack(webView.gson.toJson(response));

                    return;
                }

                JsonObject json = new JsonObject();
                json.addProperty("permission", finalPermission);
                // Requires a current activity; requireNonNull throws if there is none, and this
                // check sits outside the try.
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(ContextConstantUtils.getCurrentActivity()), finalPermission) == PackageManager.PERMISSION_GRANTED) {
                    //已经获得了权限，不需要请求权限
                    json.addProperty("permission_status", "1");
                    response.result = json;
                    response.success = "1";
                    function.onCallBack(webView.gson.toJson(response));
                    return;
                }

                // The listener is registered before the request is made, so the result routed back
                // for REQUEST_JS_CODE finds it in place.
                CGAccountGlobalPresenter.registerRequestPermissionListenerForJs(new PermissionUtil.OnRequestPermissionListener() {
                    @Override
                    public void onRequestPermissionResult(HashMap<String, Integer> permissions) {
                        // Status "1" only when the result map has this permission mapped to
                        // PERMISSION_GRANTED; a null map or a denial yields "0", and success stays
                        // "1" either way.
                        if (permissions != null && permissions.get(finalPermission) == PackageManager.PERMISSION_GRANTED) {
                            json.addProperty("permission_status", "1");
                        } else {
                            json.addProperty("permission_status", "0");
                        }

                        response.result = json;
                        response.success = "1";

                        String responseStr = webView.gson.toJson(response);

                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("registerMethodPermissionGranted")
                                .logs("registerMethodPermissionGranted: responseStr " + responseStr)
                                .build());

                        function.onCallBack(responseStr);
                    }
                });
                // The request uses the JS-specific request code, which is how the result reaches
                // the listener registered above rather than another permission flow.
                ActivityCompat.requestPermissions(ContextConstantUtils.getCurrentActivity(), new String[]{finalPermission}, PermissionUtil.REQUEST_JS_CODE);
            }
        });
    }

    /**
     * Installs the nine bridge handlers under distinct names, so their order does not affect which
     * handler answers a given name; a null view registers nothing.
     */
    public void registerMethod(CGSWebView webView) {

        if (webView == null) {
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethod")
                .logs("registerMethod: start registerMethod ")
                .build());

        registerMethodRegister(webView);
        registerMethodGetCGIDInfo(webView);
        registerMethodInquireCGIDInfo(webView);
        registerMethodCGIDUIClose(webView);
        registerMethodCGIDLogout(webView);
        registerMethodBIEvent(webView);
        registerMethodInquirePlatformType(webView);
        registerMethodPermissionGranted(webView);
        registerMethodCGIDSwitch(webView);
    }

}
