/*
 * Runs a singleton payment module that turns a JSON config into working payment helpers and routes
 * their results back to the game. initialize registers the payment server domains with a
 * connectivity checker, which later fills paymentUrl asynchronously, and sets several feature
 * flags. It also loads one helper per listed adapter by reflection into paymentHelpers and builds
 * a one-thread executor. Lifecycle, activity-result and login events are forwarded to every loaded
 * helper. Results reach the game through Delegate: sendResultToDelegate switches on ResultType on
 * the UI thread, while three signed HTTP calls (create provider order, upload through cargo, fetch
 * order info) report through NetworkCallback, the delegate or both, and ask for a domain recheck
 * when the request itself fails.
 */
package com.caltanix.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付模块
 */
public class CGPayment extends BaseModule {
    /**
     * Formats to "7.0.58.0.0": the "%s.%s" pattern joins the literal with the integer 0. It is
     * only written to the startup log in initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);
    private static final String LOG_TAG = CGPayment.class.getSimpleName();
    private static final CGPayment instance = new CGPayment();
    /**
     * Created lazily in initialize and never replaced afterwards. sendResultToDelegate reads it
     * without a null check in the PAYINITSUCCESS branch, so initialize must have run before that
     * result is dispatched.
     */
    private static AtomicBoolean isStartHelper;
    private static final String KEY_IS_SEND_REYUN_PAYMENT_EVENT = "is_send_reyun_payment_event";
    public static final String PAYMENT_CONSUME_SUCCESS = "payment_consume_success";
    public static final String PAYMENT_CONSUME_FAIL = "payment_consume_fail";
    public static final String PAYMENT_BUY_START = "payment_buy_start";
    public static final String PAYMENT_BUY_START_FAIL = "payment_buy_start_fail";
    public static final String PAYMENT_BUY_SUCCESS = "payment_buy_success";
    public static final String PAYMENT_BUY_FAIL = "payment_buy_fail";
    public static final String PAYMENT_VERIFICATION_START = "payment_verification_start";
    public static final String PAYMENT_VERIFICATION_SUCCESS = "payment_verification_success";
    public static final String PAYMENT_VERIFICATION_FAIL= "payment_verification_fail";
    public static final String PAYMENT_DEDUCTION_SUCCESS = "payment_deduction_success";
    public static final String PAYMENT_DEDUCTION_FAIL = "payment_deduction_fail";
    public static final String PAYMENT_BUY_CANCELED = "payment_buy_canceled";
    public static final String PAYMENT_UPLOAD_TC_SUCCESS = "payment-upload_throughCargo-succ";
    public static final String PAYMENT_UPLOAD_TC_FAIL = "payment-upload_throughCargo-fail";
    public static final String PAYMENT_REQUEST_FOR_DELIVER = "payment_request_for_deliver";
    public static final String PAYMENT_BUY_ADYEN_PAY_SUCCESS = "payment_buy_pay_success";
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER_SUCCESS = "payment_request_uncompleted_order_success";
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER_FAIL = "payment_request_uncompleted_order_fail";
    public static final String PAYMENT_ADYEN_REQUEST_UNCOMPLETED_ORDER = "payment_request_uncompleted_order";
    public static final String PAYMENT_REQUEST_UNFINISHED_DETAIL = "payment_request_unfinished_detail";
    public static final String PAYMENT_BUY_REQUEST_ADYEN_PAY_FAIL = "payment_buy_request_pay_fail";
    public static final String PAYMENT_BUY_REQUEST_ADYEN_PAYMENT_METHODS_FAIL = "payment_buy_request_payment_methods_fail";
    public static final String PAYMENT_BUY_ADYEN_CALLBACK_SDK = "payment_buy_callback_sdk";
    public static final String PAYMENT_BUY_REQUEST_ADYEN_DETAILS = "payments_details";
    public static final int THROUGH_CARGO_MAX_SIZE = 512;
    public static final int TIMEOUT = 15000;
    /**
     * Shared by every instance method for terminal and reporting logs, under the "Payment" module
     * name and this class's simple name as tag.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("Payment",LOG_TAG);
    /**
     * Written only by the domain-check callback registered in initialize, once the checker reports
     * a non-empty origin. Until then it keeps its previous value, which is null on a fresh start.
     * It is also persisted under "domain_key_payment_server_url".
     */
    private String paymentUrl;
    /**
     * Taken from the first entry of mobile_domain_list at initialize time, without waiting for any
     * connectivity result.
     */
    private String paymentFirstDomainUrl;
    private String paymentChannel;
    /**
     * Stays null unless the config holds a non-empty recommend_adapters array.
     */
    private ArrayList<String> recommendAdapters;
    private Delegate delegate;
    private CheckOnGoingSubScriptOrderErrorDelegate checkOnGoingSubScriptOrderErrorDelegate;
    /**
     * Keyed by the lower-cased adapter name from the config's adapters array. It holds only
     * helpers whose own initialize returned normally. Every lifecycle forwarder iterates it, so an
     * empty map makes those calls no-ops.
     */
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();
    /**
     * Null until initialize runs. addThreadPool checks it, so tasks submitted earlier are skipped
     * rather than queued.
     */
    private ExecutorService mSingleThreadExecutor = null;
    /**
     * Defaults used when the config omits the matching key: BI payment events and auto-completion
     * of unfinished orders start enabled, and the logo starts shown.
     */
    private boolean isSendBiPaymentEvent = true;
    private boolean isAutoCompleteUnfinishOrder = true;
    private boolean showLogo = true;
    private boolean isSendReyunPaymentEvent = false;
    /**
     * Both come from the optional review_release object. The flag stays false and the URL stays
     * null when that object or its keys are absent.
     */
    private boolean isReviewMode;
    private String reviewUrl;

    /**
     * Public and mutable. It is null unless fpid_white_list is a non-empty array; optJSONArray
     * yields null for a value that is not an array, so a mistyped entry also leaves it null.
     */
    public ArrayList<String> fpidWhiteList;

    /**
     * The constructor is private and instance is built eagerly in the static initializer, so
     * getInstance returns the same object for the whole process.
     */
    private CGPayment() {
    }

    public static CGPayment getInstance() {
        return instance;
    }

    /**
     * 设置支付回调
     *
     * @param delegate delegate 接口类
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public CheckOnGoingSubScriptOrderErrorDelegate getCheckOnGoingSubScriptOrderErrorDelegate() {
        return checkOnGoingSubScriptOrderErrorDelegate;
    }

    public void setCheckOnGoingSubScriptOrderErrorDelegate(CheckOnGoingSubScriptOrderErrorDelegate checkOnGoingSubScriptOrderErrorDelegate) {
        this.checkOnGoingSubScriptOrderErrorDelegate = checkOnGoingSubScriptOrderErrorDelegate;
    }

    /**
     * Payment-initialize
     * 读取支付配置，并初始化配置中启用的各支付 helper
     *
     * @param config 支付模块配置
     * @throws Exception 配置解析失败
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // Logs the module name and sub-module version at debug level before any config is read.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        // The guard is created once and is not reset by a second initialize call.
        if (isStartHelper == null) {
            isStartHelper = new AtomicBoolean(false);
        }

        // Every domain in the list is registered with the checker, but only the first is stored
        // right away as paymentFirstDomainUrl. An empty array registers nothing and leaves both
        // URLs untouched.
        if (config.has("mobile_domain_list")) {
            JSONArray mobileDomainListArray = config.getJSONArray("mobile_domain_list");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < mobileDomainListArray.length(); i++) {
                list.add(mobileDomainListArray.getString(i));
            }
            if (list.size() > 0) {
                paymentFirstDomainUrl = StringUtils.supplementingSlash(list.get(0));
                if (!TextUtils.isEmpty(paymentFirstDomainUrl)) {
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "first_domain_key_payment_server_url", paymentFirstDomainUrl);
                }
                // The callback may run after initialize has returned. On error it only logs, so
                // paymentUrl keeps whatever it held before. On success it replaces paymentUrl with
                // the slash-supplemented origin and saves it.
                CGDomainConnectivityInfo domainConnectivityInfo = new CGDomainConnectivityInfo(list, CGNormalReportLog.PAYMENT_MODULE, new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String origin, String replaceOrigin) {
                        if (error != null) {
                            String log = error.toJsonString();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Payment DomainConnectivityCheck error:" + log);
                        } else if (!TextUtils.isEmpty(origin)) {
                            paymentUrl = StringUtils.supplementingSlash(origin);
                            if (!TextUtils.isEmpty(paymentUrl)) {
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "domain_key_payment_server_url", paymentUrl);
                            }
                        }
                    }
                });
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainConnectivityInfo);
            }
        }

        // An empty array leaves recommendAdapters at its previous value instead of clearing it.
        if (config.has("recommend_adapters")) {
            JSONArray recommendAdaptersArray = config.getJSONArray("recommend_adapters");
            if (recommendAdaptersArray.length() > 0) {
                recommendAdapters = new ArrayList<>();
                for (int i = 0; i < recommendAdaptersArray.length(); i++) {
                    recommendAdapters.add(recommendAdaptersArray.getString(i));
                }
            }
        }

        if (config.has("fpid_white_list")) {
            JSONArray whiteListArray = config.optJSONArray("fpid_white_list");
            if (whiteListArray != null && whiteListArray.length() > 0) {
                fpidWhiteList = new ArrayList<>();
                for (int i = 0; i < whiteListArray.length(); i++) {
                    fpidWhiteList.add(whiteListArray.getString(i));
                }
            }
        }

        // Each flag is overwritten only when its key is present. A value that org.json cannot read
        // as a boolean throws JSONException out of initialize. The fields assigned before that
        // point keep their new values, while the executor and helpers below are not set up.
        if (config.has("is_send_bi_payment_event")) isSendBiPaymentEvent = config.getBoolean("is_send_bi_payment_event");

        if (config.has("is_auto_complete_unfinish_order")) isAutoCompleteUnfinishOrder =
                config.getBoolean("is_auto_complete_unfinish_order");
        if (config.has("show_logo")) showLogo = config.getBoolean("show_logo");
        if (config.has("review_release")) {
            JSONObject releaseObject = config.getJSONObject("review_release");
            if (releaseObject.has("review_mode")) {
                isReviewMode = releaseObject.getBoolean("review_mode");
            }
            if (releaseObject.has("review_url")) {
                reviewUrl = releaseObject.getString("review_url");
            }
        }

        // Read with getString, so any scalar JSON value is stored as its string form.
        if (config.has("payment_channel")) paymentChannel = config.getString("payment_channel");

        // Defaults to false when the key is absent.
        if (config.has(KEY_IS_SEND_REYUN_PAYMENT_EVENT)) isSendReyunPaymentEvent = config.getBoolean(KEY_IS_SEND_REYUN_PAYMENT_EVENT);

        // Logs the map as it stands before the adapter loop below adds this call's helpers.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());

        // One worker and a queue of capacity one: at most one task runs while one waits. A third
        // submission while both slots are busy reaches the handler, which only logs and drops it.
        // Each initialize call builds a new executor and replaces the field.
        mSingleThreadExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new CGThreadFactory(LOG_TAG, "Single"),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s rejected request", r.toString()));
                    }
                });

        // getJSONArray throws when adapters is missing or not an array. That aborts initialize
        // with no helpers loaded, and moduleInitialized is left unchanged.
        JSONArray adapters = config.getJSONArray("adapters");
        // Each adapter is handled in its own try, so one bad entry is logged and skipped while the
        // rest still load. Example: the entry "Alpha" becomes the key "alpha" and is looked up as
        // config.alpha.
        for (int i = 0; i < adapters.length(); i++) {
            try {
                String adapterName = adapters.getString(i).toLowerCase(Locale.getDefault());
                // A listed adapter with no config object under the same lower-cased key is logged
                // and left out of the map.
                if (config.has(adapterName)) {
                    JSONObject adapterConfig = config.getJSONObject(adapterName);
                    BasePaymentHelper helper = getHelper(adapterName);
                    // The helper is put into the map only after its own initialize returns. If
                    // that initialize throws, the helper is excluded and the lifecycle forwarders
                    // never reach it.
                    helper.initialize(adapterConfig);
                    paymentHelpers.put(adapterName, helper);
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!");
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!" + e.getLocalizedMessage());
            }
        }
        // The inherited initialized flag is true only when at least one helper loaded. A config
        // whose every adapter fails leaves the module marked uninitialized.
        if (paymentHelpers.size() > 0) moduleInitialized = true;
        else moduleInitialized = false;
    }

    public boolean isAutoCompleteUnfinishOrder() {
        return isAutoCompleteUnfinishOrder;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public boolean isSendReyunPaymentEvent() {
        return isSendReyunPaymentEvent;
    }

    public boolean isReviewMode() {
        return isReviewMode;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentFirstDomainUrl() {
        return paymentFirstDomainUrl;
    }

    public Map<String, BasePaymentHelper> getPaymentHelpers() {
        return paymentHelpers;
    }

    public ArrayList<String> getRecommendAdapters() {
        return recommendAdapters;
    }

    /**
     * Builds the helper class name from the adapter name and invokes that class's static
     * getInstance through ReflectionUtils, casting the result. Example: "alpha" gives
     * com.caltanix.sdk.payment.alpha.CGAlphaHelper. An empty name throws
     * StringIndexOutOfBoundsException at charAt(0); the per-adapter catch in initialize absorbs
     * it. A class whose getInstance returns something other than a BasePaymentHelper fails the
     * cast.
     */
    private BasePaymentHelper getHelper(String name) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        name = name.toLowerCase(Locale.getDefault());
        String paymentClassName = String.format(
                "com.caltanix.sdk.payment.%s.CG%c%sHelper",
                name, Character.toUpperCase(name.charAt(0)), name.substring(1));

        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(paymentClassName,
                "getInstance", null);
    }

    /**
     * This forwarder and the five below loop over the keys and fetch each helper by key, so every
     * loaded helper receives the event. The order follows HashMap iteration and is not defined.
     */
    @Override
    public void onDestroy() {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String tag : paymentHelpers.keySet()) {
            paymentHelpers.get(tag).onResume();
        }
    }

    /**
     * Only the base class reacts to the connectivity change; the helpers are not notified and the
     * change is just logged here.
     */
    @Override
    public void netWorkConnection(boolean isConnect) {
        super.netWorkConnection(isConnect);
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-payment:" + isConnect);
    }

    /**
     * 调用支付后回调通知game.CGSDK，仅当fpid为当前用户时回调
     */
    public void sendResultToDelegateWithFpid(String fpid, ResultType successType, Object... data) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                .methodName("sendResultToDelegateWithFpid")
                .logs("sendResultToDelegateWithFpid fpid: " + fpid)
                .build());
        // Drops the result silently when fpid is null, empty or different from the current user's
        // uid. A purchase completing after the user has switched accounts is therefore not
        // reported to the game.
        if (TextUtils.isEmpty(fpid) || !fpid.equals(ContextConstantUtils.getCurrentUser().getUid())) {
            return;
        }

        sendResultToDelegate(successType, data);
    }

    /**
     * 回调
     */
    public void sendResultToDelegate(ResultType successType, Object... data) {
        // A missing delegate is treated as a caller error: it is logged and then thrown
        // synchronously on the calling thread, before anything is posted to the UI thread.
        if (null == delegate) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                    .methodName("sendResultToDelegate").eTag("payment-call-init")
                    .logs("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this); ")
                    .build());
            throw new IllegalArgumentException("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this);");
        }

        // The whole dispatch is posted to the current activity's UI thread, so delegate callbacks
        // run there no matter which thread produced the result. The data array is captured by
        // reference.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (successType) {
                    case PAYINITSUCCESS: {
                        // All branches run on the UI thread, so the flag can only be seen as true
                        // while onInitializeSuccess is still running. In that case a nested
                        // PAYINITSUCCESS triggered from inside that callback is logged as a
                        // duplicate and dropped.
                        if (!isStartHelper.get()) {
                            isStartHelper.compareAndSet(false, true);

                            try {
                                // data[0] must be a String. A missing element, a wrong type, a
                                // null (apiList.toString() then throws) or an exception from the
                                // delegate itself is caught and turned into onInitializeError.
                                // That error is FailedToConnectPaymentServer with the exception
                                // message as extra.
                                String apiList = (String) data[0];

                                VerificationUtils.FunctionSendToPc("result", "payment onInitializeSuccess:" + apiList.toString(), 1);
                                delegate.onInitializeSuccess(apiList);
                            } catch (Exception e) {
                                e.printStackTrace();

                                CGError error = CGError.FailedToConnectPaymentServer;
                                error.setExtra(e.getLocalizedMessage());
                                delegate.onInitializeError(error);
                            }

                            // Clears the flag whether the callback succeeded or failed, so a later
                            // PAYINITSUCCESS is delivered again.
                            isStartHelper.compareAndSet(true, false);
                        } else {
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "error: duplication call starthelper");
                        }
                    }
                    break;
                    case PAYINITFAIL: {
                        // Expects data[0] to be a CGError. Unlike the success branch, nothing here
                        // catches a cast or index failure.
                        VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + ((CGError) data[0]).toJsonString(), 0);
                        delegate.onInitializeError((CGError) data[0]);
                    }
                    break;
                    case PURCHASEFAIL:
                        VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + ((CGError) data[0]).toJsonString(), 0);
                        delegate.onPurchaseError((CGError) data[0]);
                        break;
                    case PURCHASESUCCESS: {
                        // String.valueOf turns a null product id into the text "null", while a
                        // null through cargo is passed as null. Example: data {null, null}
                        // delivers ("null", null). At least two elements are required.
                        String productId = String.valueOf(data[0]);
                        String throughCargo = (data[1] == null) ? null : String.valueOf(data[1]);
                        VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseSuccess productId:%s,through carog:%s", productId, throughCargo), 1);
                        delegate.onPurchaseSuccess(productId, throughCargo);
                    }
                    break;
                    case PURCHASESUCCESSWITHPROVIDERID: {
                        // Same shape as PURCHASESUCCESS, but the second element is the provider
                        // id. The delegate is called before the result is sent to
                        // VerificationUtils.
                        String productId = String.valueOf(data[0]);
                        String providerId = (data[1] == null) ? null : String.valueOf(data[1]);
                        delegate.OnPurchaseSuccessWithOrderId(productId, providerId);
                        VerificationUtils.FunctionSendToPc("result", String.format("payment OnPurchaseSuccessWithOrderId productId:%s,through carog:%s", productId, providerId), 1);
                    }
                    break;
                    case CHECKSUBSCRIPTORDERLIST: {
                        // Cast, not converted: a null product id reaches the delegate as null and
                        // is logged as an empty string.
                        String productId = (String) data[0];
                        VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + (productId == null ? "" : productId), 1);
                        delegate.onCheckOnGoingSubScriptOrder(productId);
                    }
                    break;
                    case CHECKSUBSCRIPTORDERLISTERROR: {
                        // Uses the separate error delegate and is silently skipped when that
                        // delegate is unset. The main delegate must still be set, because the
                        // check at the top of the method applies to every case.
                        if (checkOnGoingSubScriptOrderErrorDelegate != null) {
                            CGError error = (CGError) data[0];
                            checkOnGoingSubScriptOrderErrorDelegate.onCheckOnGoingSubScriptOrderError(error);
                        }
                    }
                    break;
                    case ONCREATEORDERIDCOMPLETE: {
                        // All three values go through String.valueOf, so any null arrives at the
                        // delegate as the text "null". Three elements are required.
                        String productIdPre = String.valueOf(data[0]);
                        String providerIdPre = String.valueOf(data[1]);
                        String throughCargoPre = String.valueOf(data[2]);
                        delegate.onCreateOrderIdComplete(productIdPre, providerIdPre, throughCargoPre);
                        VerificationUtils.FunctionSendToPc("result", "payment onCreateOrderIdComplete:productIdPre-" + productIdPre + " providerIdPre-" + providerIdPre + " throughCargoPre-" + throughCargoPre, 1);
                    }
                    break;
                    // CDKEYEXCHANGESUCCESS and CDKEYEXCHANGEFAIL have no branch and end here, so
                    // dispatching them has no effect.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 支付过程中回调通知game.CGSDK
     */
    public enum ResultType {
        /**
         * Each value selects one branch of sendResultToDelegate, and that branch fixes how many
         * data elements are needed and of which types.
         */
        PAYINITSUCCESS,
        PAYINITFAIL,
        PURCHASESUCCESS,
        PURCHASESUCCESSWITHPROVIDERID,
        PURCHASEFAIL,
        CHECKSUBSCRIPTORDERLIST,
        CHECKSUBSCRIPTORDERLISTERROR,
        ONCREATEORDERIDCOMPLETE,
        CDKEYEXCHANGESUCCESS,
        CDKEYEXCHANGEFAIL
    }

    /**
     * getClickType in this class returns only normal or unknown.
     */
    public enum PaymentClickType {
        normal, // 正常点击购买行为
        duplicate, // 重复点击行为
        purchased, // 已购买还在尝试购买的行为
        error, // 点击出错的行为
        unknown // 不清楚的行为(日志不正确等)
    }

    public interface Delegate {
        /**
         * 支付失败.CGSDK->game
         */
        void onPurchaseError(CGError error);

        /**
         * 支付成功.CGSDK->game
         */
        void onPurchaseSuccess(String productId, String throughCargo);

        /**
         * Reached through PURCHASESUCCESSWITHPROVIDERID. orderId is data[1] as a string, or null
         * when that element is null.
         */
        void OnPurchaseSuccessWithOrderId(String productId, String orderId);

        /**
         * 正在进行的订阅
         */
        void onCheckOnGoingSubScriptOrder(String ongoingInfo);

        /**
         * 支付初始化成功回调.CGSDK->game
         */
        void onInitializeSuccess(String apiList);

        /**
         * 支付初始化失败回调.CGSDK->game
         */
        void onInitializeError(CGError error);

        /**
         * 获取订单信息成功.CGSDK->game
         */
        void onOrderInfoSuccess(String throughCargo, String productId);

        /**
         * 获取订单信息失败.CGSDK->game
         */
        void onOrderInfoError(CGError error);

        /**
         * 创建 orderId 完成
         */
        void onCreateOrderIdComplete(String productId, String providerId, String throughCargo);
    }

    /**
     * 检查进行中的订阅订单失败时的回调
     */
    public interface CheckOnGoingSubScriptOrderErrorDelegate {
        /**
         * Optional. It is used only by CHECKSUBSCRIPTORDERLISTERROR, and that result is dropped
         * when no listener is set.
         */
        void onCheckOnGoingSubScriptOrderError(CGError error);
    }

    /**
     * getProviderOrder / upLoadPayload network callback
     */
    public interface NetworkCallback {
        /**
         * Receives a non-empty id. getProviderOrder takes it from provider_order_id, and
         * upLoadPayload falls back to provider_id.
         */
        void success(String providerId);

        /**
         * Called for server-side and transport failures. Input that fails validation before a
         * request is built goes to the delegate instead, and this is not called.
         */
        void fail(CGError error);
    }

    /**
     * 创建 provider order: POST {url}payment/provider_order/，请求带签名
     */
    public void getProviderOrder(String url, String appId, String userId, String productId, String currency,
                                 String amount, String appServId, String parsedThroughCargo,
                                 String bidata, NetworkCallback callback) {
        // The PaymentError ties the product id and through cargo to the error used for validation
        // failures and empty-id responses.
        CGError.PaymentError paymentError = new CGError.PaymentError(productId, parsedThroughCargo);
        // cgError refers to the value held in CGError.CGErrorPaymentPreOrderCreatFail itself.
        // setPaymentError and setExtra below act on that value, and the error listener relies on
        // this.
        final CGError cgError = CGError.CGErrorPaymentPreOrderCreatFail;
        cgError.setPaymentError(paymentError);
        // productId, url, appId, userId, currency and amount are required; appServId, through
        // cargo and bidata are optional. On failure only the delegate hears about it, the callback
        // is not invoked, and no request is sent.
        if (TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(url)
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(currency)
                || TextUtils.isEmpty(amount)) {
            String methodName = "sendRequest";
            String className = LOG_TAG;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .className(className).methodName(methodName).eTag("payment-server-to-sdk-callback-buy").errorCode(cgError.getErrCode())
                    .logs(String.format("getProviderOrder params： host:%s appId:%s uid:%s productId:%s currency:%s amount:%s appservid:%s throughCargo:%s"
                            ,url,appId,userId,productId,currency,amount,appServId,parsedThroughCargo)).build());
            if (delegate != null) {
                cgError.setExtra("getProviderOrder params is wrong");
                delegate.onPurchaseError(cgError);
            }
            return;
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("appid", appId);
        // userId is only checked for emptiness. The uid actually sent is the current user's.
        parameters.put("uid", ContextConstantUtils.getCurrentUser().getUid());
        parameters.put("product_id", productId);
        parameters.put("currency", currency);
        parameters.put("amount", amount);
        // Empty optional values are left out rather than sent blank, so the signature below covers
        // only the keys present.
        if (!TextUtils.isEmpty(appServId)) parameters.put("appservid", appServId);
        if (!TextUtils.isEmpty(parsedThroughCargo)) parameters.put("through_cargo", parsedThroughCargo);
        if (!TextUtils.isEmpty(bidata)) parameters.put("bi_data", bidata);

        // The path is appended directly, so url must end with a separator. Example: "X/" gives
        // "X/payment/provider_order/".
        String requrl = url + "payment/provider_order/";
        CGJsonRequest request = new CGJsonRequest(requrl, TIMEOUT, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                try {
                    if (null != response) {
                        // data is read before status, so a reply without a data object fails in
                        // the catch even when status is 1. The caller then receives
                        // FailedToParsePaymentResponse.
                        JSONObject dataJsonObject = response.getJSONObject("data");
                        int status = response.getInt("status");
                        // status 1 means success, but only a non-empty provider_order_id is passed
                        // on. A success reply without it is reported as a failure with cgError.
                        if (status == 1) {
                            String providerId = null;
                            if (dataJsonObject.has("provider_order_id")) {
                                providerId = dataJsonObject.getString("provider_order_id");
                            }
                            if ((callback != null) && (!TextUtils.isEmpty(providerId))) {
                                callback.success(providerId);
                            } else {
                                cgError.setExtra("Failed to parse data, providerId is null");
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                        logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                                        logs("getProviderOrder Error:" + cgError.toJsonString()).
                                        build());
                                if (callback != null) {
                                    callback.fail(cgError);
                                }
                            }
                        } else {
                            // Any status other than 1 becomes an error built from data.error_code
                            // with the raw response as text. A missing error_code throws and falls
                            // to the catch.
                            CGError error = CGError.createUnKnowError(dataJsonObject.getInt("error_code"), response.toString());
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                    logType(CGLog.LogType.rum).errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).
                                    logs("getProviderOrder createUnKnowError:" + error.toJsonString()).
                                    build());
                            if (callback != null) {
                                callback.fail(error);
                            }
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                                logs("getProviderOrder Failed to parse data, response is null:"+cgError.toJsonString()).
                                build());
                        if (callback != null) {
                            callback.fail(cgError);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                            logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                            logs("getProviderOrder Failed to parse data, detail:"+e.getMessage()).
                            build());
                    if (callback != null) {
                        callback.fail(CGError.FailedToParsePaymentResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The extra is set on the same value that is passed to fail below, so the network
                // message reaches the callback.
                cgError.setExtra(error.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                        logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                        logs("getProviderOrder failed, try to re-send\n,detail:"+cgError.toJsonString()).
                        build());
                // Asks the checker to retest the payment domains. Its callback from initialize may
                // move paymentUrl to another origin for later requests; this request is not
                // re-sent.
                retryCheckPaymentDomain();
                if (callback != null) callback.fail(CGError.CGErrorPaymentPreOrderCreatFail);
            }
        });

        // Tags the request with the payment module and with the CN or global sub-module, depending
        // on ContextConstantUtils.IS_CHINA.
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        extendedParameters.subModuleName = ContextConstantUtils.IS_CHINA ? CGNormalReportLog.CN_MODULE :
                CGNormalReportLog.GLOBAL_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        // The signature is computed from the finished parameter map, so every put has to come
        // before this line.
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        // Queues the request and returns at once. The listeners above run when the response or
        // failure arrives.
        NetworkUtils.add(request);
    }

    /**
     * Restarts the connectivity check for the payment module only. It does not wait for the
     * result.
     */
    public void retryCheckPaymentDomain() {
        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGBaseLogBean.PAYMENT_MODULE);
    }

    public void upLoadPayload(String productId, String parsedThroughCargo, String appId,
                              String providerId, String url, String appServId, NetworkCallback callback) {
        // Delegates with no extra parameters, so the request carries only the standard keys.
        upLoadPayload(productId, parsedThroughCargo, appId, providerId, url, appServId, null, callback);
    }

    /*
     * 上传 through_cargo 并获取 provider order id:
     * POST {url}payment/provider_order/service/，请求带签名
     */
    public void upLoadPayload(final String productId, final String parsedThroughCargo, final String appId,
                              final String providerId, String url, String appServId, HashMap<String,String> extras, final NetworkCallback callback) {
        // As in getProviderOrder, cgError is the value in CGError.CGErrorPaymentPreOrderCreatFail,
        // and setExtra here changes that value's extra.
        CGError.PaymentError paymentError = new CGError.PaymentError(productId, parsedThroughCargo);
        final CGError cgError = CGError.CGErrorPaymentPreOrderCreatFail;
        cgError.setPaymentError(paymentError);
        // The checks run in this order: productId, through cargo, appId, url. The first failure
        // sets its own extra, reports to the delegate only and returns before any request.
        // providerId is not checked and may be sent as null.
        if (TextUtils.isEmpty(productId)) {
            cgError.setExtra("upLoadPayload productId is null");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(cgError.getErrCode())
                    .logs("upLoadPayload productId is null:" + cgError.toJsonString())
                    .build());
            if (delegate != null) {
                delegate.onPurchaseError(cgError);
            }
            return;
        }
        if (TextUtils.isEmpty(parsedThroughCargo)) {
            cgError.setExtra("upLoadPayload payLoad is null");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(cgError.getErrCode())
                    .logs("upLoadPayload payLoad is null:" + cgError.toJsonString())
                    .build());
            if (delegate != null) {
                delegate.onPurchaseError(cgError);
            }
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            cgError.setExtra("upLoadPayload appId is null");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                    logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(cgError.getErrCode()).
                    logs(cgError.toJsonString()).
                    build());
            if (delegate != null) {
                delegate.onPurchaseError(cgError);
            }
            return;
        }
        if (TextUtils.isEmpty(url)) {
            cgError.setExtra("upLoadPayload url is null");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                    logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(cgError.getErrCode()).
                    logs(cgError.toJsonString()).
                    build());
            if (delegate != null) {
                delegate.onPurchaseError(cgError);
            }
            return;
        }
        // Example: url "X/" becomes "X/payment/provider_order/service/".
        url = String.format("%s%s", url, "payment/provider_order/service/");
        // The caller's extras map is used as is, not copied. The standard keys below are written
        // into it and override same-named entries the caller supplied.
        HashMap<String, String> parameters = extras;
        if(parameters == null){
            parameters = new HashMap<>();
        }
        parameters.put("appid", appId);
        parameters.put("uid", ContextConstantUtils.getCurrentUser().getUid());
        parameters.put("product_id", productId);
        parameters.put("through_cargo", parsedThroughCargo);
        parameters.put("provider_id", providerId);
        if (!TextUtils.isEmpty(appServId)) parameters.put("appservid", appServId);

        String methodName = "upLoadPayload";
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName(methodName)
                .logs(String.format("url:%s," + methodName + " parameters = %s", url, parameters.toString()))
                .build());

        final String requrl = url;
        CGJsonRequest request = new CGJsonRequest(requrl, TIMEOUT, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Built per response so that error paths carry the provider id and the raw
                // response text.
                CGError.PaymentError paymentErrorOnResponse = new CGError.PaymentError(productId, parsedThroughCargo, providerId);
                paymentErrorOnResponse.setOriginalResponse(response.toString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                try {
                    if (null != response) {
                        JSONObject dataJsonObject = response.getJSONObject("data");
                        int status = response.getInt("status");
                        if (status == 1) {
                            String providerOrderId = null;
                            // Prefers provider_order_id and falls back to provider_id. When both
                            // are absent or empty, the success status is reported as a failure.
                            if (dataJsonObject.has("provider_order_id")) {
                                providerOrderId = dataJsonObject.getString("provider_order_id");
                            } else if (dataJsonObject.has("provider_id")) {
                                providerOrderId = dataJsonObject.getString("provider_id");
                            }
                            // Unlike getProviderOrder, every failure path here notifies both the
                            // delegate and the callback, so a caller that also forwards fail to
                            // the delegate reports the error twice.
                            if ((callback != null) && (!TextUtils.isEmpty(providerOrderId))) {
                                callback.success(providerOrderId);
                            } else {
                                cgError.setExtra("Failed to parse upLoadPayload data, providerId is null");
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                        logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                                        logs(cgError.toJsonString()).
                                        build());
                                // The response-specific PaymentError is attached after logging, so
                                // the logged JSON still shows the one set during validation.
                                cgError.setPaymentError(paymentErrorOnResponse);
                                if (delegate != null) delegate.onPurchaseError(cgError);
                                if (callback != null) {
                                    callback.fail(cgError);
                                }
                            }
                        } else {
                            // Any status other than 1 becomes an error from data.error_code with
                            // the raw response as text. A missing error_code throws and lands in
                            // the catch.
                            CGError error = CGError.createUnKnowError(dataJsonObject.getInt("error_code"), response.toString());
                            error.setPaymentError(paymentErrorOnResponse);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                    logType(CGLog.LogType.rum).errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).
                                    logs(error.toJsonString()).
                                    build());
                            if (delegate != null) delegate.onPurchaseError(error);
                            if (callback != null) {
                                callback.fail(error);
                            }
                        }
                    } else {
                        cgError.setPaymentError(paymentErrorOnResponse);
                        cgError.setExtra("Failed to parse upLoadPayload data, response is null:");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                                logType(CGLog.LogType.rum).errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e).
                                logs(cgError.toJsonString()).
                                build());
                        if (delegate != null) delegate.onPurchaseError(cgError);
                        if (callback != null) {
                            callback.fail(cgError);
                        }
                    }
                } catch (Exception e) {
                    // Parse failures, including a missing data object or status field, are
                    // reported as FailedToParsePaymentResponse to both listeners.
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                            logType(CGLog.LogType.rum).errorCode(CGError.FailedToParsePaymentResponse.getErrCode()).logLevel(CGLog.LogLevel.e).
                            logs("Failed to parse upLoadPayload data, detail:" + e.getMessage()).
                            build());
                    if (delegate != null) delegate.onPurchaseError(CGError.FailedToParsePaymentResponse);
                    if (callback != null) {
                        callback.fail(CGError.FailedToParsePaymentResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).
                        logType(CGLog.LogType.rum).errorCode(CGError.FailedToParsePaymentResponse.getErrCode()).logLevel(CGLog.LogLevel.e).
                        logs("Send request failed, upLoadPayload " + error.getMessage()).
                        build());
                // Transport failures trigger a domain recheck and then report
                // CGErrorPaymentPreOrderCreatFail without the network message attached.
                retryCheckPaymentDomain();
                if (delegate != null) delegate.onPurchaseError(CGError.CGErrorPaymentPreOrderCreatFail);
                if (callback != null) callback.fail(CGError.CGErrorPaymentPreOrderCreatFail);
            }
        });

        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        extendedParameters.subModuleName = ContextConstantUtils.IS_CHINA ? CGNormalReportLog.CN_MODULE :
                CGNormalReportLog.GLOBAL_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        // The signature covers the merged map, including any caller extras, so extras cannot be
        // changed after this point without changing the signature.
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        NetworkUtils.add(request);
    }

    /**
     * Reports the outcome only through the delegate's onOrderInfoSuccess or onOrderInfoError,
     * called directly from the listeners rather than through sendResultToDelegate.
     */
    public void getOrderInfo(String provideridId, String url) {
        CGError cgError = CGError.CGErrorPaymentGetThroughCargoFail;
        // An empty provider id is reported through onPurchaseError, not onOrderInfoError, and
        // nothing is sent. With no delegate, the call just logs and returns.
        if (TextUtils.isEmpty(provideridId)) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy")
                    .logs("getOrderInfo provideridId is null ")
                    .build());
            if (delegate != null) {
                cgError.setExtra("provideridId productId is null");
                delegate.onPurchaseError(cgError);
            }
            return;
        }

        // The provider id becomes a path segment. Example: url "X/" and id "42" give
        // "X/cg_platform/provider_order/42/".
        url = String.format("%scg_platform/provider_order/%s/", url, provideridId);

        final String requrl = url;
        final String methodName = "getOrderInfo";
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName(methodName)
                .logs(String.format("url:%s," + methodName + " parameters = %s", url, provideridId))
                .build());
        // The only body parameter is a fixed service name, and it is what gets signed below. This
        // request uses the constructor without the TIMEOUT argument.
        final Map<String, String> params = new HashMap<>();
        params.put("service_name", "cg_platform/provider_order");
        CGJsonRequest request = new CGJsonRequest(requrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
                try {
                    if (null != response) {
                        JSONObject data = response.getJSONObject("data");
                        int status = response.getInt("status");
                        if (status == 1) {
                            // Missing fields default to empty strings, so onOrderInfoSuccess
                            // receives "" rather than null for an absent through_cargo or
                            // product_id.
                            String throughCargo = "";
                            if (data.has("through_cargo")) {
                                throughCargo = data.getString("through_cargo");
                            }
                            String productId = "";
                            if (data.has("product_id")) {
                                productId = data.getString("product_id");
                            }

                            if (delegate != null)
                                delegate.onOrderInfoSuccess(throughCargo, productId);
                        } else {
                            // The error text comes from the top-level reason field. Only the
                            // provider id is filled in the PaymentError; product id and through
                            // cargo are left empty.
                            CGError error = CGError.createUnKnowError(data.getInt("error_code"), response.getString("reason"));
                            CGError.PaymentError paymentError = new CGError.PaymentError("", "", provideridId);
                            error.setPaymentError(paymentError);
                            if (delegate != null) delegate.onOrderInfoError(error);
                        }
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                                .methodName(methodName).eTag(methodName)
                                .logs(methodName + " Failed to parse data, response is null:" + cgError.toJsonString())
                                .build());
                        // A null response is reported with CGErrorPaymentGetThroughCargoFail, the
                        // value captured at the top of the method.
                        if (delegate != null)
                            delegate.onOrderInfoError(cgError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .methodName(methodName).eTag(methodName)
                            .logs(methodName + " Failed to parse data, detail:" + e.getMessage())
                            .build());
                    // A missing data, status, error_code or reason field lands here as
                    // FailedToParsePaymentResponse.
                    if (delegate != null) delegate.onOrderInfoError(CGError.FailedToParsePaymentResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                        .methodName(methodName).eTag(methodName)
                        .logs(methodName + " Send request failed, try to re-send,detail:" + error.getMessage())
                        .build());
                // As in the other requests, a transport failure asks for a domain recheck before
                // the error is reported. The request itself is not retried.
                retryCheckPaymentDomain();
                if (delegate != null) delegate.onOrderInfoError(cgError);
            }
        });

        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        extendedParameters.subModuleName = ContextConstantUtils.IS_CHINA ? CGNormalReportLog.CN_MODULE :
                CGNormalReportLog.GLOBAL_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        request.setAuth(EncryptionUtils.makeSignatureV3(params));

        NetworkUtils.add(request);
    }

    /**
     * Before initialize this silently does nothing. Afterwards a task is dropped with only a log
     * line when one task is running and another is already waiting.
     */
    public void addThreadPool(Runnable run) {
        if (mSingleThreadExecutor != null) mSingleThreadExecutor.execute(run);
    }

    /**
     * 通用payment上BI
     */
    public void sendBiPayment(String biEventCode, String parsedProductId, String biCurrency,
                              JSONObject param1, JSONObject param2) {
        // Controlled by is_send_bi_payment_event, which is on unless the config turns it off.
        if (isSendBiPaymentEvent) {
            CGDataControl.logPayment(biEventCode, parsedProductId, biCurrency, param1, param2);
        }
    }

    /**
     * 从本地存储中获取Id
     */
    public String getClickId(String key) {

        // Returns an empty string when nothing is stored under key. The current activity serves as
        // the storage context.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), key, "");
    }

    /**
     * 删除本地存储中的Id
     */
    public void deleteClickId(String key) {
        // A null key is ignored. Any other key is wiped whether or not a value exists for it.
        if (key != null) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), key);
        }
    }

    /**
     * Only distinguishes a missing id from a present one: null or "" gives unknown, and any other
     * id gives normal. The duplicate, purchased and error values are never produced here.
     */
    public PaymentClickType getClickType(String clickId) {
        if (TextUtils.isEmpty(clickId)) {
            return PaymentClickType.unknown;
        }
        else {
            return PaymentClickType.normal;
        }
    }

    /**
     * Tells the base module that payment features need a logged-in user, matching the uid checks
     * in sendResultToDelegateWithFpid and the requests above.
     */
    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    /**
     * Builds a BI payment event from value and nests its properties object under the key
     * "properties" of its attributes. It returns that attributes object, so the properties arrive
     * as one nested field of the result.
     */
    public JsonObject createBaseDateToBiPayment(JsonObject value) {
        final BiKpiPaymentEvent biKpiPaymentEvent = new BiKpiPaymentEvent(value);

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDateToBiPayment biKpiPaymentEvent:" + biKpiPaymentEvent.getAttributes().toString());

        JsonObject attr = biKpiPaymentEvent.getAttributes();

        JsonObject prop = biKpiPaymentEvent.getProperties();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDateToBiPayment biKpiPaymentEvent pro:" + prop.toString());
        // add changes the attributes object obtained from the event rather than a copy made here,
        // so the event's own attributes also gain the properties field.
        attr.add("properties", prop);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDateToBiPayment attr:" + attr.toString());

        return attr;
    }

}
