/*
 * Runs Google Play Billing purchases through one eagerly built singleton that shares a static
 * BillingClient and maps of product details and unfinished purchases. startHelper checks login and
 * network, connects the client, then queries the game's ids as in-app products and then as
 * subscriptions, and reports the init result to CGPayment. buy runs a chain of guards before
 * handing order creation to CGPayment. onPurchasesUpdated takes the store result, and sendRequest
 * posts the signed purchase to the payment server with capped retries. Verified purchases are
 * reported complete either directly or after a consume or acknowledge, checkOngoingPurchases
 * resends owned purchases not yet delivered, and sendProcessParams reports each stage.
 */
package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because createBillingClient registers this instance as the
 * client's listener, so the result of every purchase flow launched through that client arrives in
 * onPurchasesUpdated.
 */
public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    final static String LOG_TAG = CGGoogleiabHelper.class.getSimpleName();
    /**
     * Joined with a dot into one string and written only to the debug log when initialize runs.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);

    /**
     * Passed as the provider id to CGPayment.upLoadPayload in buy; the payment layer, not this
     * class, interprets the value.
     */
    private static final String GOOGLE_PROVIDER_ID = "11";

    /**
     * Cap on verification attempts per purchase. sendRequest reads the stored count before bumping
     * it, so the attempts that read 0, 1 and 2 reach the network. The call that reads 3 reports
     * FailedToConnectPaymentServer and drops the counter. sendRequestFromOutSide uses the same cap
     * but only logs when it is reached.
     */
    private static final int RESEND_TIME = 3;
    /**
     * Static and separate from the local variables named providerId in onPurchasesUpdated and
     * sendRequest, which shadow it; only the failure branch of onPurchasesUpdated reads this
     * field.
     */
    static String providerId = null;

    /**
     * Base server URL from the payment_server_url config key with the callback path removed.
     * initialize persists it, and getPaymentServerUrl reloads it from storage when it is empty and
     * appends a trailing slash before returning it.
     */
    private static String mPaymentServerUrl;

    /**
     * Reset on every initialize and true unless the config key says otherwise. When it is true,
     * each successful product query also runs checkOngoingPurchases for that product type, which
     * resends undelivered purchases.
     */
    private static boolean isAutoCompleteUnfinishOrder = true;

    /**
     * Built when the class loads, so getInstance never returns null and all callers share the same
     * billing state.
     */
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();

    /**
     * Static client built by createBillingClient with this object as its listener and set to null
     * by onDestroy. Most entry points check both for null and for isReady before using it.
     */
    static BillingClient billingClient;
    /**
     * Product of the latest buy that passed every guard. onPurchasesUpdated verifies only the
     * purchase for this product and uses it to label failures and to look up the click id.
     */
    private String mBuyProductid = null;
    /**
     * Set by onUserLogin; buy refuses to start while it is empty.
     */
    String mUid = null;
    private boolean mIsUsePaymentUrl = false;
    /**
     * Path suffix that both send methods append to the base URL. It is stripped from configured
     * and stored URLs first, so it is never appended twice.
     */
    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";
    /**
     * Required config value. initialize reads it with getString, which throws when the key is
     * missing, so none of the remaining config is applied in that case.
     */
    private String mPaymentAppId;
    /**
     * Set to a fresh UUID on each sendRequest and replaced by the provider_order_id the server
     * returns, when present. Later process events for consume and success carry it.
     */
    private String mRequestId;
    /**
     * Server id of the latest accepted buy, kept only to label process events when the store
     * reports a failure.
     */
    private String mRequestServerId = null;
    /**
     * JSON text of the log_purchase.facebook.white_list array. isSendFbPurchaseLog searches this
     * text for a quoted uid instead of parsing it.
     */
    private String mFbLogPurchaseTestList = null;
    /**
     * Read from is_trying_start_googleservice. When true, connectGoogleService hands an
     * unavailable Play services result to MakePlayServicesAvailableRunnable, and
     * popGoogleServiceUnableError may show the resolution dialog.
     */
    private boolean mIsTryingStartGoogleService = false;
    /**
     * Enables the purchase log to the social helper after a success. send_facebook_purchase sets
     * it, and log_purchase.facebook.enable overrides it when both keys are present.
     */
    private boolean mIsFacebookPurchase = false;
    /**
     * Read from backend_ensure and true by default. When true, a verified purchase goes to
     * purchaseCompleted and is neither consumed nor acknowledged here. When false, it goes through
     * consumePurchase. The value is also sent to the server with each verification.
     */
    private boolean mIsBackendEnsure = true;
    /**
     * Optional value, forwarded to the server as google_publisher when it is not empty.
     */
    private String mGooglePublisher;
    /**
     * Starts true. requestDetailFromType sets it to false when the first product of a query result
     * is priced in a currency missing from the whitelist, and buy then fails with
     * UnsuccessfulPaymentCurrencyUnAvailable. No code sets it back to true.
     */
    private boolean mIsInValideCount = true;
    /**
     * Ids given to startHelper. requestDetailFromType sends the whole list under both product
     * types, and the store returns details only for the ids that exist under each type.
     */
    private List<String> mProductIdsFormGame = null;
    /**
     * Ids the game marks as non-consumable. They are acknowledged instead of consumed and are
     * skipped on resend once acknowledged. Their presence also changes the check order in
     * onCheckOnGoingSubscriptOrders and the reset count in resetDeductionState.
     */
    private List<String> mNonConsumpProductIdsFormGame = null;
    /**
     * Allowed currency codes. The list stays null when the config array is missing or empty, and
     * that turns the currency check off.
     */
    ArrayList<String> mCurrencyWhiteList = null;
    /**
     * Entries of the form uid=productId. A match makes a non-consumable product be consumed like a
     * consumable for that user.
     */
    ArrayList<String> mTestNonConsumeCannelList = null;
    /**
     * Attempt counts per Purchase for the capped retries in both send methods. An entry is removed
     * after a successful completion or when the cap is reached.
     */
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    private HashMap<String, String> availableCurrencyList;
    /**
     * Set when onPurchasesUpdated reports a successful charge. While it is set,
     * checkOngoingPurchases uses the RUM path payment_request_for_deliver; resetDeductionState
     * clears it.
     */
    private boolean isDeducted;
    /**
     * Counts resetDeductionState calls while isDeducted is set and non-consumable ids exist. The
     * flag survives the first such call and clears on the second.
     */
    private AtomicInteger deductCount = new AtomicInteger(0);

    /**
     * Duplicate-buy guard holding the number of buy calls since the last reset. Every rejection
     * after the guard, and every store result, sets it back to zero.
     */
    private AtomicInteger buyCount = new AtomicInteger(0);
    /**
     * System.nanoTime of the last buy that passed the duplicate guard; it is compared in whole
     * seconds.
     */
    private long buyTime;

    /**
     * Delegate for all results sent to the game and for the thread pool. startHelper and
     * connectGoogleService obtain it lazily, and buy does nothing while it is null.
     */
    CGPayment mCGPayment;

    /**
     * Created by onCheckOnGoingSubscriptOrders to decide which of its checks answers the game. A
     * check replies only when it reads a value above zero; otherwise it increments the counter.
     */
    private AtomicInteger mAtomicInteger;
    /**
     * Guard so that only one startHelper runs at a time. resetStartHelper(true) sets it back to
     * zero on failures and when the product queries finish.
     */
    AtomicInteger startHelperCount = new AtomicInteger(0);
    AtomicBoolean isTryConnectingGoogleService = new AtomicBoolean(false);

    private AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);

    /**
     * Purchase that onPurchasesUpdated hands to sendRequest. While it is set,
     * checkOngoingPurchases skips the same product so it is not verified twice. sendRequest's
     * callbacks clear it through cleanLocalPurchaseingObject.
     */
    private Purchase _purchaseing = null;


    /**
     * Maps product id to store details and is filled by both product queries. buy, the price
     * lookups and every consume path read it. startHelper replaces it with an empty map before
     * querying.
     */
    ConcurrentHashMap<String, ProductDetails> mSkuDetails;

    /**
     * Maps product id to the last purchase seen for it, keyed by the purchase's first product, so
     * a second purchase of the same id overwrites the first. Store updates and purchase queries
     * fill it, and each product's entry is removed once its delivery completes.
     */
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;


    /**
     * While this is false, buy fails with GoogleIabFailedToBuy and canMakePurchases reports false.
     * onDestroy clears it.
     */
    boolean mHelperStarted;


    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Same as the three-argument buy, with no server id.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void buy(String productId, String throughCargo) {
        buy(productId, null, throughCargo);
    }

    /**
     * Runs the guards in order and stops at the first failure. Each failure reports PURCHASEFAIL
     * to the game plus a payment_buy_fail event. Only after all guards pass does it record the
     * product, pick a click id and ask CGPayment to create the order.
     */
    public synchronized void buy(String productId, String serverId, String throughCargo) {
        // Without the delegate no result can be delivered, so the call is dropped silently.
        if (null == mCGPayment) {
            return;
        }

        CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(productId, throughCargo);
        // Checked before the duplicate guard, so a logged-out call does not count toward it.
        if (TextUtils.isEmpty(mUid)) {
            CGError error = CGError.UnsuccessfulPaymentUnLogin;
            error.setPaymentError(paymentErrorInfo);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
            return;
        }

        // Duplicate guard. Example: a buy at t=0 makes the count 1 and passes. A second buy at
        // t=4s makes it 2, and 4 < 10 rejects it with ProductInPurchase. A buy at t=12s reads 12,
        // passes and moves buyTime. Integer division truncates, so 9.9s reads as 9 and is still
        // rejected. This branch does not reset the count.
        if ((buyCount.incrementAndGet() > 1) && ((System.nanoTime() - buyTime) / 1000000000) < 10) {
            sendProcessParams("payment_buy_start", mBuyProductid, throughCargo, "", serverId, "", CGPayment.PaymentClickType.normal, "", null);
            CGError error = CGError.ProductInPurchase;
            error.setPaymentError(paymentErrorInfo);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", mBuyProductid, throughCargo, "", serverId, "", CGPayment.PaymentClickType.duplicate, "", CGError.ProductInPurchase);
            return;
        }
        // Stamped before the remaining guards. Those guards reset the count, so after any of them
        // the next call passes the duplicate check regardless of elapsed time.
        buyTime = System.nanoTime();
        // Clears mUnfinishedProds and starts asynchronous queries that refill it, so the
        // unfinished check below sees only the entries already added back when it runs.
        updateUnfinishedDetails();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .className(LOG_TAG)
                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                .logs(String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId, serverId, throughCargo))
                .build());
        // 有未完成的支付
        if (null != getUnfinishedDetails(productId)) {
            // A product with an unfinished purchase cannot be bought again. The count is reset so
            // the game can retry once that purchase is delivered.
            sendProcessParams("payment_buy_start", mBuyProductid, throughCargo, "", serverId, "", CGPayment.PaymentClickType.purchased, "", null);
            CGError error = CGError.ProductHasPurchase;
            error.setPaymentError(paymentErrorInfo);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.purchased, "", CGError.ProductInPurchase);
            return;
        }
        // Drops a click id left from an earlier attempt, so getClickId below returns empty and a
        // new id gets created.
        if (!TextUtils.isEmpty(getClickId(productId))) {
            //说明当前清空数据
            deleteClickId(productId);
        }

        // Current user, used below for the login guard and for the uid in failure logs.
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        // An empty product map means startHelper has not yet completed a query that returned
        // products.
        if ((mSkuDetails == null) || mSkuDetails.isEmpty()) {
            CGError error = CGError.InitGoogleIabFailed;
            error.setPaymentError(paymentErrorInfo);
            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
            return;
        }

        if (userInfo == null) {
            CGError error = CGError.UnsuccessfulPaymentUnLogin;
            error.setPaymentError(paymentErrorInfo);
            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
        }

        // Without a client that exists and is connected, no purchase flow can run.
        if ((billingClient == null) || !billingClient.isReady()) {
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentErrorInfo);
            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());
            return;
        }

        //判断货币在白名单中
        if (!mIsInValideCount) {
            // requestDetailFromType clears mIsInValideCount when the store price currency is
            // outside the configured whitelist.
            CGError error = CGError.UnsuccessfulPaymentCurrencyUnAvailable;
            error.setPaymentError(paymentErrorInfo);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());

            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
            return;
        }

        if (!mHelperStarted) {
            // mHelperStarted is false until the billing connection is marked as started, and again
            // after onDestroy.
            CGError error = CGError.GoogleIabFailedToBuy;
            error.setPaymentError(paymentErrorInfo);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());

            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
            return;
        }

        if ((null != mSkuDetails) && (mSkuDetails.size() > 0)) {
            // Only ids the store returned details for can be bought. A misspelled or unpublished
            // id ends here with GoogleBillingBuyingSKUNotInDetailList.
            ProductDetails skuDetails = mSkuDetails.get(productId);
            if (skuDetails == null) {
                CGError error = CGError.GoogleBillingBuyingSKUNotInDetailList;
                error.setPaymentError(paymentErrorInfo);
                error.setExtra("request productid is not in productids,please check productid params");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .className(LOG_TAG)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                        .build());

                sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                buyCount.getAndSet(0);
                sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
                return;
            }

            // Remembered for onPurchasesUpdated, which matches the store result against
            // mBuyProductid and labels failures with this server id.
            mRequestServerId = serverId;
            mBuyProductid = productId;

            // Resolved through getPaymentServerUrl's fallback chain; the result may be empty when
            // nothing is configured or stored.
            String url = getPaymentServerUrl();

            // After the deletion above, getClickId is empty here, so createClickId runs. It stores
            // and returns a new UUID when mUnfinishedProds exists and lacks the product, and
            // returns an empty string otherwise.
            String clickId = TextUtils.isEmpty(getClickId(productId)) ? createClickId(productId) : DeviceUtils.createUuid();

            // The start event carries the click id, so later stages stored under the same product
            // can be joined to it.
            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, clickId, CGPayment.PaymentClickType.normal, "", null);

            HashMap<String, String> bi = new HashMap<>();
            // Price, currency and names come from mSkuDetails, because the data argument is not a
            // GooglePlayIAPData.
            bi.put("bi_data", createBaseDateToBiPayment(productId, "").toString());

            // Order creation is delegated to CGPayment. ProviderOrderCallback receives its result
            // together with the product, cargo, server id and click id.
            mCGPayment.upLoadPayload(productId, throughCargo, mPaymentAppId, GOOGLE_PROVIDER_ID, url, serverId, bi,
                    new ProviderOrderCallback(this, productId, throughCargo, serverId, clickId));


        } else {
            CGError error = CGError.GoogleBillingRequestSKUDetailListIsNull;
            error.setPaymentError(paymentErrorInfo);
            error.setExtra("request skudetail list is empty");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());

            sendProcessParams("payment_buy_start", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", null);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, "", CGPayment.PaymentClickType.error, "", error);
        }
    }

    /**
     * Asks the payment server, through CGPayment, for the order matching the provider order id;
     * CGPayment delivers the answer. Nothing happens while the delegate is null.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void getThroughCargoWithProviderOrderId(String providerOrderId) {
        //调用服务器ApI查询透传参数
        if (null != mCGPayment) {
            String url = getPaymentServerUrl();
            mCGPayment.getOrderInfo(providerOrderId, url);
        }
    }

    /**
     * Applies the helper's JSON config. Optional keys are guarded by has checks, so absent keys
     * keep their current values, except is_auto_complete_unfinish_order, which falls back to true.
     * A JSONException from a missing required key or a wrongly typed key ends the method before
     * helperInitialized is set.
     */
    @Override
    public synchronized void initialize(JSONObject config) throws Exception {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION));
        // The full config is written to the log, including the server URL and the whitelists.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("initialize")
                .logs(String.format("initialize config:%s", config.toString()))
                .build());


        mPaymentAppId = config.getString("payment_app_id");

        if (config.has("payment_server_url")) {
            mPaymentServerUrl = config.getString("payment_server_url");
            if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                // Example: base/callback/googleplayiap/ becomes base/, so later code can append
                // the callback path exactly once.
                mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
            }
        }

        // Saved so that getPaymentServerUrl can restore the value in a later run, before
        // initialize has set the static field.
        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "payment_server_url", mPaymentServerUrl);
        }

        if (config.has("google_publisher")) {
            mGooglePublisher = config.getString("google_publisher");
        }

        if (config.has("currency_white_list")) {
            JSONArray array = config.getJSONArray("currency_white_list");
            // An empty array leaves the list null, which disables the currency check in
            // requestDetailFromType.
            if (null != array && array.length() > 0) {
                mCurrencyWhiteList = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    mCurrencyWhiteList.add(array.getString(i));
                }
            }
        }

        if (config.has("is_trying_start_googleservice")) {
            mIsTryingStartGoogleService = config.getBoolean("is_trying_start_googleservice");
        }

        if (config.has("is_auto_complete_unfinish_order")) {
            isAutoCompleteUnfinishOrder = config.getBoolean("is_auto_complete_unfinish_order");
        } else {
            isAutoCompleteUnfinishOrder = true;
        }

        // Unlike the whitelist, this list is created even for an empty array.
        if (config.has("test_nonconsume_cannel")) {
            JSONArray array = config.getJSONArray("test_nonconsume_cannel");
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                mTestNonConsumeCannelList.add(array.getString(i));
            }
        }

        // optBoolean returns the default true both when the key is missing and when its value
        // cannot be read as a boolean.
        mIsBackendEnsure = config.optBoolean("backend_ensure", true);

        if (config.has("send_facebook_purchase")) {
            mIsFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }

        //Facebook LogPurchase 数据上报相关
        if (config.has("log_purchase")) {
            // Read after send_facebook_purchase, so log_purchase.facebook.enable wins when both
            // keys are present.
            JSONObject jsonValue = config.getJSONObject("log_purchase");
            if (jsonValue.has("facebook")) {
                JSONObject facebookJSONObj = jsonValue.getJSONObject("facebook");
                if (facebookJSONObj.has("enable")) {
                    mIsFacebookPurchase = facebookJSONObj.getBoolean("enable");
                }
                if (facebookJSONObj.has("white_list")) {
                    // Stored as the array's JSON text, for the substring match in
                    // isSendFbPurchaseLog.
                    mFbLogPurchaseTestList = facebookJSONObj.getJSONArray("white_list").toString();
                }
            }
        }

        // A new counter object replaces the old one, which releases any startHelper guard left set
        // by an earlier run.
        startHelperCount = new AtomicInteger(0);

        // Set only after every key has been read without an exception.
        helperInitialized = true;

        // When the web shop flag is set, the billing connection starts right away with needres
        // false. Its failures are then not reported to the game, and the startHelper guard is left
        // untouched.
        Object webShopFlag = ContextConstantUtils.getNormalKV("WEB_SHOP_PAYMENT_FLAG");
        if (webShopFlag != null && (Boolean) webShopFlag) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("VIP_MALL_PAYMENT_INIT")
                    .logs("VIP_MALL_PAYMENT_INIT: start init google")
                    .build());
            connectGoogleService(false);
        }
    }

    /**
     * Entry point for the game. It stores the product ids, resets the product map, and then either
     * connects the client or, when the client is already connected, queries product details
     * directly. Results arrive later through CGPayment as PAYINITSUCCESS or PAYINITFAIL.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIds) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("startHelperCount")
                .logs("startHelperCount：" + startHelperCount)
                .build());

        //防止多次调用startHelper方法
        if (startHelperCount.get() > 0) {
            return;
        }
        // The guard stays at one until a failure below or the end of the product queries resets
        // it, so calls made in between return without any callback.
        startHelperCount.incrementAndGet();

        if (null == mCGPayment) {
            // startHelper can run before anything else has obtained CGPayment.
            mCGPayment = CGPayment.getInstance();
        }

        // Each early failure resets the guard so the game can call startHelper again.
        if (null == productIds) {
            CGError error = CGError.GoogleBillingProductListIsNullFormGame;
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            startHelperCount.getAndSet(0);
            return;
        }

        mProductIdsFormGame = productIds;

        if (!SystemUtil.isNetworkConnected()) {
            CGError error = CGError.FailToConnectInternet;
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            startHelperCount.getAndSet(0);
            return;
        }

        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        if (userInfo == null) {
            CGError error = CGError.InitGoogleIabFailedUnLogin;
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            startHelperCount.getAndSet(0);
            return;
        }

        // Sized for all ids plus one. The fresh empty map discards earlier details and is non-null
        // before the queries finish, so in the meantime canMakePurchases depends only on
        // mHelperStarted.
        mSkuDetails = new ConcurrentHashMap<>(productIds.size() + 1);

        if ((billingClient == null) || !billingClient.isReady()) {
            // A missing or disconnected client is created and connected with needres true, so
            // connection failures are reported as PAYINITFAIL.
            connectGoogleService(true);
        } else {
            requestSKUDetails();
        }
    }

    /**
     * Answers the game with CHECKSUBSCRIPTORDERLIST or CHECKSUBSCRIPTORDERLISTERROR. The work runs
     * on CGPayment's thread pool, and each new call replaces mAtomicInteger.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                String productType = BillingClient.ProductType.SUBS;
                // Any non-null list passes the size test, including an empty one.
                if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
                    //先查订阅的后查消耗
                    mAtomicInteger = new AtomicInteger(0);
                    // With the counter at zero, the subscription check increments it instead of
                    // replying. The in-app check replies only if it reads a value above zero when
                    // its own result arrives.
                    checkOngoingPurchases(productType, true);
                    productType = BillingClient.ProductType.INAPP;
                } else {
                    //默认只查消耗
                    mAtomicInteger = new AtomicInteger(1);
                }
                // Runs in both branches: after the subscription check when a list is set, and
                // alone otherwise. In the second case the counter starts at one, so this check
                // replies directly.
                checkOngoingPurchases(productType, true);
            }
        });
    }

    /**
     * True once the helper is started and startHelper has created the product map, even while that
     * map is still empty.
     */
    @Override
    public boolean canMakePurchases() {
        return mHelperStarted && (mSkuDetails != null);
    }

    /**
     * An empty uid leaves the previous uid in place.
     */
    @Override
    public void onUserLogin(String uid) {

        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }

    /**
     * Each resume queues a background pass that resends undelivered purchases. super.onResume runs
     * right after queuing, not after the pass completes.
     */
    @Override
    public void onResume() {
        if (mCGPayment != null) {
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryUnfinish runing");
                    tryCompleteUnFinishPayWithHands();
                }
            });
        }
        super.onResume();
    }

    /**
     * Both checks pass needresponse false, so they resend undelivered purchases and refresh
     * mUnfinishedProds but never answer the game. They return at once when the client is not ready
     * or there are no product details.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void tryCompleteUnFinishPayWithHands() {
        // 先检测sub 再检测inapp
        // query subs
        checkOngoingPurchases(BillingClient.ProductType.SUBS, false);
        // query inapp
        checkOngoingPurchases(BillingClient.ProductType.INAPP, false);
    }

    /**
     * Store callback for every purchase flow launched through this client. Purchases are recorded
     * in mUnfinishedProds first. The result is then either sent to the server for verification or
     * turned into a PURCHASEFAIL for the game.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Recorded whatever the response code is, so a later buy of the same product is refused
        // until delivery removes the entry.
        if (null != purchases && purchases.size() > 0) {
            if (null == mUnfinishedProds) {
                mUnfinishedProds = new ConcurrentHashMap<>();
            }
            for (Purchase purchase : purchases) {
                mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
            }
        }

        // Any store result ends the current attempt, so the duplicate guard is released.
        buyCount.getAndSet(0);
        if (responseCode == BillingClient.BillingResponseCode.OK && null != purchases) {
            // Switches the RUM path used by checkOngoingPurchases until resetDeductionState clears
            // it.
            isDeducted = true;
            for (Purchase purchase : purchases) {
                String providerId = obtainProviderId(purchase);
                // Every returned purchase gets a deduction event, and each event uses the click id
                // stored for mBuyProductid.
                sendProcessParams("payment_deduction_success", purchase.getProducts().get(0), "", providerId, "", getClickId(mBuyProductid), CGPayment.PaymentClickType.normal, "", null);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .className(LOG_TAG)
                        .eventParams(purchase.toString())
                        .logs(String.format("PAYSECCESS:%s, buyfpid:%s,userfpid:%s, ProviderId:%s", purchase.toString(), purchase.getAccountIdentifiers(), ContextConstantUtils.getCurrentUser().getUid(), providerId))
                        .build());
                // 只处理与当前购买商品匹配的订单
                if (purchase.getProducts().get(0).equals(mBuyProductid)) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("onPurchasesUpdated")
                            .eTag("onPurchasesUpdated_buy")
                            .className(LOG_TAG)
                            .eventParams(purchase.toString())
                            .logs(String.format("[7.0.46.0] onPurchasesUpdated_buy:%s, buyfpid:%s,userfpid:%s, ProviderId:%s", purchase.toString(), purchase.getAccountIdentifiers(), ContextConstantUtils.getCurrentUser().getUid(), providerId))
                            .build());

                    //保存临时数据
                    _purchaseing = purchase;

                    // _purchaseing marks the in-flight product so a concurrent
                    // checkOngoingPurchases does not send it too. needConsume true lets a verified
                    // purchase go on to completion.
                    sendRequest(purchase, true);
                    // At most one purchase per update is verified here. The others stay in
                    // mUnfinishedProds for checkOngoingPurchases to resend.
                    break;
                }
            }
        } else {
            // The error info uses mBuyProductid, because a failed result may carry no purchases.
            CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, "");
            String clickId = getClickId(mBuyProductid);

            // A cancel produces only payment_buy_fail, with no deduction-fail event. It also drops
            // the click id so the next attempt starts with a new one.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                CGError error = CGError.GoogleIabUserCanceled;
                error.setPaymentError(paymentError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                sendProcessParams("payment_buy_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
                deleteClickId(mBuyProductid);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .className(LOG_TAG)
                        .errorCode(error.getErrCode())
                        .eventParams(purchases != null ? purchases.toString() : "")
                        .logs("Google billing USER_CANCELED")
                        .build());

            } else {
                // Maps the response code to an error. Example: DEVELOPER_ERROR matches no branch,
                // so the game gets GoogleIabFailedToBuy with the extra text errorcode:5.
                // ITEM_ALREADY_OWNED becomes GoogleIabAlreadyOwned instead, and
                // FEATURE_NOT_SUPPORTED keeps the generic error with errorcode:-2 in its text.
                CGError error = CGError.GoogleIabFailedToBuy;
                if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED", responseCode));
                } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    error = CGError.GoogleBillingServiceDisConnect;
                } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    error = CGError.GoogleServiceUnavailableToPurchase;
                } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    error = CGError.GoogleBillingUnavailableOnDevice;
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    error = CGError.GoogleIabItemUnavailable;
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    error = CGError.GoogleIabAlreadyOwned;
                } else {
                    error.setExtra("errorcode:" + responseCode);
                }

                error.setPaymentError(paymentError);
                // Writes a readable hint for this code to the debug log.
                logDetailHint(responseCode);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .thirdSdkErrorCode(String.valueOf(responseCode))
                        .errorCode(error.getErrCode())
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .className(LOG_TAG)
                        .eventParams(purchases != null ? purchases.toString() : "")
                        .logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()))
                        .build());
                // The order is: deduction-fail event, game callback, buy-fail event, then removal
                // of the click id.
                sendProcessParams("payment_deduction_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                sendProcessParams("payment_buy_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
                deleteClickId(mBuyProductid);
            }
        }
    }

    /**
     * Ends the connection only when the client is ready. The finally block clears mHelperStarted
     * and the static client even if endConnection throws. A client that is not ready is left as it
     * is.
     */
    @Override
    public void onDestroy() {
        if ((billingClient != null) && (billingClient.isReady())) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                mHelperStarted = false;
                billingClient = null;
            }
        }
    }


    /**
     * Posts one store purchase to the payment server for verification. When needConsume is true
     * and the server confirms, it hands the purchase to purchaseCompleted or consumePurchase.
     * Network and parse failures call it again with the same Purchase, and the per-purchase count
     * in mResendCounter ends the loop.
     */
    private void sendRequest(Purchase purchase, boolean needConsume) {
        int resendTime;
        // The count read here is the number of earlier attempts. The stored value is bumped below,
        // before the cap test.
        if (mResendCounter.containsKey(purchase)) {
            resendTime = mResendCounter.get(purchase);
        } else {
            resendTime = 0;
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String providerId = obtainProviderId(purchase);

        // Normalized to empty for the request fields. paymentErrorInfo below takes
        // obtainProviderId's own result, which is null when the profile id is empty.
        if (TextUtils.isEmpty(providerId)) {
            providerId = "";
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("sendRequest provider_order_id :%s", providerId));

        String sku = purchase.getProducts().get(0);

        String clickId = getClickId(sku);
        CGPayment.PaymentClickType clickType = CGPayment.PaymentClickType.normal;

        CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(sku, "");
        paymentErrorInfo.setmProviderOrderId(obtainProviderId(purchase));
        // A new id for each attempt, replaced later if the server returns a provider_order_id.
        mRequestId = DeviceUtils.createUuid();
        mResendCounter.put(purchase, resendTime + 1);
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson(); //为了获取goolge_order_id

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequest signedData:" + signedData);

        if (!TextUtils.isEmpty(signedData)) {
            // Parses the store JSON with Gson; only a purchaseState field holding 4 stops the
            // request here.
            JsonObject object = JsonParser.parseString(signedData).getAsJsonObject();
            if (object.has("purchaseState")) {
                int state = object.get("purchaseState").getAsInt();
                // 原始订单数据中 4 表示扣款处理中
                if (4 == state) {
                    // The game gets GoogleIabDebiting keyed to the purchasing account, and nothing
                    // is sent to the server. The purchase stays recorded, so a later resend pass
                    // can send it again.
                    CGError error = CGError.GoogleIabDebiting;
                    error.setPaymentError(paymentErrorInfo);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .errorCode(error.getErrCode())
                            .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                            .build());

                    mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, error);

                    sendProcessParams("payment_buy_fail", sku, "", obtainProviderId(purchase), "", "", CGPayment.PaymentClickType.error, "", error);
                    return;
                }
            }
        }
        // Emitted on every attempt, including the one that then reaches the cap.
        sendProcessParams("payment_verification_start", sku, "", providerId, "", clickId, clickType, mRequestId, null);

        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + providerId);
        // Trace: the first call reads 0 and stores 1, and failures re-enter reading 1 and then 2.
        // The fourth call reads 3, reports FailedToConnectPaymentServer to the game and removes
        // the count, so a later pass starts again from zero.
        if (resendTime == RESEND_TIME) {
            CGError error = CGError.FailedToConnectPaymentServer;
            error.setPaymentError(paymentErrorInfo);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());

            mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", sku, "", providerId, "", clickId, clickType, mRequestId, error);

            if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                mResendCounter.remove(purchase);
            }

            return;
        }

        // The purchasing account id from the store is sent as uid. When the purchase has none, the
        // current user's uid is used instead.
        String payFpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        HashMap<String, String> params = new HashMap<>();
        params.put("appid", mPaymentAppId);
        params.put("uid", TextUtils.isEmpty(payFpid) ? ContextConstantUtils.getCurrentUser().getUid() : payFpid);
        params.put("product_id", sku);
        // cg_request_id carries the provider order id taken from the purchase, which may be empty,
        // and not mRequestId.
        params.put("cg_request_id", providerId);
        params.put("signature", signature);
        params.put("signed_data", signedData); //为了获取goolge_order_id
        params.put("bi_data", createBaseDateToBiPayment(sku, providerId).toString());

        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        params.put("service_name", "google-iab-request");
        params.put("sdk_version", ContextConstantUtils.getSdkVersion());

        if (!TextUtils.isEmpty(providerId)) {
            params.put("provider_order_id", providerId);
        }

        // A price is attached only when product details are known. Example: 9990000 micros divided
        // by 1000000.0 gives 9.99, sent as text together with its currency. Subscriptions use the
        // first pricing phase of the first offer; if that lookup throws, the request goes out
        // without amount and currency.
        if (null != mSkuDetails && mSkuDetails.containsKey(sku)) {
            ProductDetails details = mSkuDetails.get(sku);
            if (details.getProductType().equals(BillingClient.ProductType.INAPP)) {
                if (details.getOneTimePurchaseOfferDetails() != null) {
                    double priceAmountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    String currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    params.put("amount", String.valueOf(price));
                    params.put("currency_code", currencyCode);

                }else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s", sku, "pd.getOneTimePurchaseOfferDetails()==null"))
                            .build());
                }
            } else {
                try {
                    ProductDetails.PricingPhase pricingPhase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    String currencyCode = pricingPhase.getPriceCurrencyCode();          //商品的货币代码
                    double priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    params.put("amount", String.valueOf(price));
                    params.put("currency_code", currencyCode);
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_sub_pice :%s",e.getMessage()))
                            .build());
                }

            }
        }

        // May be empty when no click id is stored for the product.
        params.put("click_id", clickId);

        if (mIsBackendEnsure) {
            params.put("backend_ensure", "true");
        } else {
            params.put("backend_ensure", "false");
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());

        // When no base URL resolves, this is only the callback path.
        String url = getPaymentServerUrl() + GOOGLEPLAY_IAP_CALLBACK;
        // Effectively final copy, so the anonymous listeners can capture it.
        String finalProviderId = providerId;
        CGJsonRequest aJsObjRequest = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null body fails the purchase with no retry and no process event.
                if (response == null) {
                    CGError error = CGError.UnsuccessfulPaymentResponsedata;
                    error.setPaymentError(paymentErrorInfo);
                    error.setExtra("response is null");
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    return;
                }

                try {
                    // The raw body travels with any error reported for this attempt.
                    paymentErrorInfo.setOriginalResponse(response.toString());
                    String throughCargo = "";
                    JSONObject dataObj = response.optJSONObject("data");

                    if (dataObj != null) {
                        // When present, the server's order id replaces mRequestId for the events
                        // that follow.
                        String newCgRequestId = dataObj.optString("provider_order_id");
                        if (!TextUtils.isEmpty(newCgRequestId)) {
                            mRequestId = newCgRequestId;
                        }
                        throughCargo = dataObj.optString("through_cargo", "");
                    }
                    // Released before the status test, so both success and rejection free the
                    // product for checkOngoingPurchases.
                    cleanLocalPurchaseingObject(sku);

                    // A missing status makes getInt throw JSONException, which the catch below
                    // treats as a failure to retry.
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .currentState("success")
                                .logs("Request sent, try to consume purchase" + dataObj.toString())
                                .build());

                        sendProcessParams("payment_verification_success", sku, throughCargo, finalProviderId, "", clickId, clickType, mRequestId, null);
                        // A repeated reason ends processing right after the success event: this
                        // attempt triggers no completion, no consume and no success callback.
                        String tempMemo = response.optString("reason", "");
                        if (!TextUtils.isEmpty(tempMemo) && tempMemo.equals("repeated")) {
                            return;
                        }

                        // needConsume false, as passed by paymentServerApi, stops after
                        // verification.
                        if (needConsume) {
                            if (mIsBackendEnsure) {
                                purchaseCompleted(purchase, dataObj, finalProviderId, throughCargo);
                            } else {
                                consumePurchase(purchase, dataObj, finalProviderId, throughCargo);
                            }
                        }

                    } else {
                        // Any status other than 1 is final for this attempt. The game gets
                        // UnsuccessfulPaymentResponsedata and no resend happens.
                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentErrorInfo);
                        error.setExtra(response.toString());
                        sendProcessParams("payment_verification_fail", sku, "", finalProviderId, "", clickId, clickType, mRequestId, error);

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .errorCode(error.getErrCode())
                                .logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s",
                                        response.toString(),
                                        purchase.getProducts().get(0),
                                        purchase.getOrderId(),
                                        finalProviderId,
                                        userInfo != null ? userInfo.getUid() : "null"))
                                .build());

                        mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, error);
                        sendProcessParams("payment_buy_fail", sku, "", finalProviderId, "", clickId, clickType, mRequestId, error);
                    }
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs("Send request failed, try to re-send")
                            .build());

                    e.printStackTrace();
                    sendProcessParams("payment_verification_fail", sku, "", finalProviderId, "", clickId, clickType, mRequestId, CGError.FailedToParsePaymentResponse);
                    // Retries with the same Purchase object; the count in mResendCounter bounds
                    // the recursion.
                    sendRequest(purchase, needConsume);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Frees the in-flight marker before retrying, so checkOngoingPurchases may also
                // send this product in the meantime.
                cleanLocalPurchaseingObject(sku);

                error.printStackTrace();

                if (null != error.networkResponse) {
                    try {
                        // The error body is decoded as UTF-8 only for the log.
                        String message = new String(error.networkResponse.data, "UTF-8");

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .logs(String.format("Send request failed, try to re-send\n, statusCode:%d, message:%s", error.networkResponse.statusCode, message))
                                .build());

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs(String.format("Send request failed, try to re-send\n, message:%s", error.toString()))
                            .build());
                }
                // Asks CGPayment to recheck its payment domain, then sends the request again. The
                // retry reads getPaymentServerUrl afresh.
                CGPayment.getInstance().retryCheckPaymentDomain();
                sendProcessParams("payment_verification_fail", sku, "", finalProviderId, "", clickId, clickType, mRequestId, CGError.UnsuccessfulPaymentResponsedata);
                sendRequest(purchase, needConsume);
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        aJsObjRequest.setNetworkExtendedParameters(extendedParameters);
        // The auth value is computed from the final parameter map, so the map must not change
        // after this point.
        aJsObjRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        // Queued on the shared network queue; the listeners above run when the request completes.
        NetworkUtils.add(aJsObjRequest);
    }

    /**
     * Verifies a purchase supplied by the game rather than by the store listener. It keeps the
     * same retry cap as sendRequest but only logs outcomes: it never calls the game, emits no
     * process events, and never consumes or acknowledges the purchase.
     */
    private void sendRequestFromOutSide(Purchase purchase, GooglePlayIAPData iapData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide:" + purchase.toString());
        int resendTime;
        if (mResendCounter.get(purchase) != null) {
            resendTime = mResendCounter.get(purchase);
        } else {
            resendTime = 0;
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String sku = purchase.getProducts().get(0);

        CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(sku, "");
        // Each attempt sends a new random cg_request_id.
        String cgRequestId = DeviceUtils.createUuid();
        mResendCounter.put(purchase, resendTime + 1);
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide signedData:" + signedData);

        if (!TextUtils.isEmpty(signedData)) {
            JsonObject object = JsonParser.parseString(signedData).getAsJsonObject();
            // 原始订单数据中 4 表示扣款处理中
            if (object.has("purchaseState") && 4 == object.get("purchaseState").getAsInt()) {
                // A pending purchase is only logged here; the game is not told.
                CGError error = CGError.GoogleIabDebiting;
                error.setPaymentError(paymentErrorInfo);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .className(LOG_TAG)
                        .methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-buy")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                        .build());
                return;
            }
        }

        // Same cap as sendRequest; reaching it only logs and drops the count.
        if (resendTime == RESEND_TIME) {
            CGError error = CGError.FailedToConnectPaymentServer;
            error.setPaymentError(paymentErrorInfo);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .className(LOG_TAG)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());

            if (mResendCounter != null) {
                mResendCounter.remove(purchase);
            }
            return;
        }

        String payFpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        HashMap<String, String> params = new HashMap<>();
        params.put("appid", mPaymentAppId);
        params.put("uid", TextUtils.isEmpty(payFpid) ? ContextConstantUtils.getCurrentUser().getUid() : payFpid);
        params.put("product_id", sku);
        params.put("cg_request_id", cgRequestId);
        params.put("signature", signature);
        params.put("signed_data", signedData);
        // Passing iapData makes the BI amount and currency come from the game's data instead of
        // mSkuDetails.
        params.put("bi_data", createBaseDateToBiPayment(sku, iapData).toString());

        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        params.put("service_name", "google-iab-request");
        // Amount and currency are taken from the game's data exactly as given.
        params.put("amount", iapData.amount);
        params.put("currency_code", iapData.currencyCode);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());

        String url = getPaymentServerUrl() + GOOGLEPLAY_IAP_CALLBACK;
        CGJsonRequest aJsObjRequest = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    CGNormalReportLog.Builder builder;
                    // A null response counts as status 0 and is logged as a failure. A success
                    // without a data object throws and is retried.
                    if ((response != null ? response.getInt("status") : 0) == 1) {
                        JSONObject dataObj = response.getJSONObject("data");
                        builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .currentState("success")
                                .logs("Request sent, try to consume purchase" + dataObj.toString());
                    } else {
                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentErrorInfo);
                        if (response != null) {
                            error.setExtra(response.toString());
                        }
                        builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .errorCode(error.getErrCode())
                                .logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s",
                                        response != null ? response.toString() : "null",
                                        purchase.getProducts().get(0),
                                        purchase.getOrderId(),
                                        "",
                                        userInfo != null ? userInfo.getUid() : "null"));
                    }
                    LogUtil.terminal(builder.build());
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs("Send request failed, try to re-send")
                            .build());

                    e.printStackTrace();
                    // Resends with the same Purchase, bounded by mResendCounter.
                    sendRequestFromOutSide(purchase, iapData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                if (null != error.networkResponse) {
                    try {
                        String message = new String(error.networkResponse.data, "UTF-8");

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .logs(String.format("Send request failed, try to re-send\n, statusCode:%s, message:%s", error.networkResponse.statusCode, message))
                                .build());

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs(String.format("Send request failed, try to re-send\n, message:%s", error.toString()))
                            .build());
                }
                CGPayment.getInstance().retryCheckPaymentDomain();
                sendRequestFromOutSide(purchase, iapData);
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        aJsObjRequest.setNetworkExtendedParameters(extendedParameters);
        aJsObjRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(aJsObjRequest);
    }

    /**
     * Builds the BI payload for a product. Store details supply title, type, price and currency,
     * and a GooglePlayIAPData argument then overrides amount and currency. Any Exception or Error,
     * such as one caused by missing offer details, yields an empty object instead.
     */
    @Override
    protected JsonObject createBaseDateToBiPayment(String productId, Object data) {

        try {
            String currencyCode = "";
            String sku_info_price = "";
            String sku_title = "";
            String sku_type = "";
            if ((null != mSkuDetails) && mSkuDetails.containsKey(productId)) {
                ProductDetails skuDetails = mSkuDetails.get(productId);
                sku_title = skuDetails.getTitle();
                sku_type = skuDetails.getProductType();
                if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {

                    double priceAmountMicros = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    currencyCode = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    sku_info_price = String.valueOf(price);
                } else {
                    ProductDetails.PricingPhase pricingPhase = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);

                    double priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    currencyCode = pricingPhase.getPriceCurrencyCode();          //商品的货币代码
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    sku_info_price = String.valueOf(price);
                }
            }

            if (data instanceof GooglePlayIAPData) {
                sku_info_price = ((GooglePlayIAPData) data).amount;
                currencyCode = ((GooglePlayIAPData) data).currencyCode;
            }

            JsonObject bi = new JsonObject();
            bi.addProperty("amount", sku_info_price);
            bi.addProperty("currency", currencyCode);
            bi.addProperty("iap_product_id", productId == null ? "" : productId);
            bi.addProperty("iap_product_name", sku_title);
            bi.addProperty("iap_product_type", sku_type);
            bi.addProperty("payment_processor", "googleiap");
            // is_test is 0 in every object built here. CGPayment.createBaseDateToBiPayment then
            // produces the object that is returned.
            bi.addProperty("is_test", 0);

            return CGPayment.getInstance().createBaseDateToBiPayment(bi);
        } catch (Exception | Error e) {
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Deprecated entry that takes a subscription-or-buy flag and purchase JSON containing a
     * signature field. It removes signature and type from the parsed JSON before logging it.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    @Deprecated
    public void paymentServerApi(int subsOrBuy, String purchaseInfo) {

        // 0 selects subscription; any other value selects in-app.
        String type = (subsOrBuy == 0) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        try {
            JSONObject jsonPurchaseInfo = new JSONObject(purchaseInfo);
            String signature = jsonPurchaseInfo.getString("signature");
            if (jsonPurchaseInfo.has("signature")) {
                jsonPurchaseInfo.remove("signature");
                jsonPurchaseInfo.remove("type");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .className(LOG_TAG)
                        .logs("jsonPurchaseInfo:" + jsonPurchaseInfo.toString())
                        .build());
            }
            // needConsume false means the server verifies the purchase, but nothing is consumed or
            // acknowledged and no success callback is sent.
            sendRequest(new Purchase(type, signature), false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null data is ignored. The Purchase constructor parses purchaseInfo and throws JSONException
     * for malformed JSON, which is logged and then dropped.
     */
    public void paymentServerApi(GooglePlayIAPData iapData) {
        try {
            if (null != iapData) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .className(LOG_TAG)
                        .logs("paymentServerApi purchaseInfo:" + iapData.purchaseInfo)
                        .build());

                sendRequestFromOutSide(new Purchase(iapData.purchaseInfo, iapData.signature), iapData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "paymentServerApi:" + e.toString());
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> nonConsumpProductIds) {
        // The previous list is cleared in place, so a list object the game passed earlier is
        // emptied as well. A null argument turns non-consumable handling off.
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = nonConsumpProductIds;
    }

    /**
     * Serializes product details for the game as a JSON array with one object per product, in map
     * order. In each entry, productId and name both hold the id, title holds getName, price holds
     * the formatted price, price_amount_micros the raw micros and price_currency_code the
     * currency. A JSONException stops the loop, and the array built so far is returned.
     */
    public String mapToProductDetailsString(ConcurrentHashMap<String, ProductDetails> sdkdetails) {

        JSONArray details = new JSONArray();
        String currencyCode;

        if ((sdkdetails != null) && (sdkdetails.size() > 0)) {
            try {
                for (Map.Entry<String, ProductDetails> entry : sdkdetails.entrySet()) {
                    ProductDetails pd = entry.getValue();

                    JSONObject detail = new JSONObject();

                    detail.put("productId", pd.getProductId());
                    detail.put("type", pd.getProductType());
                    detail.put("title", pd.getName());
                    detail.put("name", pd.getProductId());
                    detail.put("description", pd.getDescription());

                    if (pd.getProductType().equals(BillingClient.ProductType.INAPP)) {

                        detail.put("price", pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        detail.put("price_amount_micros", pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        currencyCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();          //商品的货币代码

                    } else {
                        // A subscription reports the first pricing phase of its first offer.
                        ProductDetails.PricingPhase pricingPhase = pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);

                        detail.put("price", pricingPhase.getFormattedPrice());
                        detail.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                        currencyCode = pricingPhase.getPriceCurrencyCode();          //商品的货币代码
                    }
                    detail.put("price_currency_code", currencyCode);

                    details.put(detail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return details.toString();
    }

    /**
     * Lists acknowledged purchases only. An in-app product with known details appears only when it
     * is non-consumable and not in the test-cancel list, typed nonconsume and without a
     * transaction id. Every other acknowledged purchase appears typed sub with its order id,
     * including one without details. A null details map yields an empty array.
     */
    public String mapToPurchaseDetailsString(ConcurrentHashMap<String, Purchase> purchaseMap, ConcurrentHashMap<String, ProductDetails> skuDetails) {
        JSONArray prods = new JSONArray();

        if ((purchaseMap != null) && !purchaseMap.isEmpty() && (skuDetails != null)) {
            for (Map.Entry<String, Purchase> entry : purchaseMap.entrySet()) {
                Purchase purchase = entry.getValue();
                JSONObject prod = new JSONObject();
                String sku = purchase.getProducts().get(0);
                ProductDetails skuDetail = skuDetails.get(sku);
                if (purchase.isAcknowledged()) {
                    if ((null != skuDetail) && skuDetail.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        if (isNonConsumpProduct(sku) && !isTestNonConsumpCancelProduct(sku)) {
                            try {
                                prod.put("product_id", purchase.getProducts().get(0));
                                prod.put("create_ts", purchase.getPurchaseTime());
                                prod.put("product_type", "nonconsume");
                                prods.put(prod);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            prod.put("product_id", purchase.getProducts().get(0));
                            prod.put("transaction_id", purchase.getOrderId());
                            prod.put("create_ts", purchase.getPurchaseTime());
                            prod.put("product_type", "sub");
                            prods.put(prod);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            String nts = String.format("UNFINISH SKU:%s", prods.toString());
            // Logged only when there were purchases to map.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("mapToPurchaseDetailsString")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .className(LOG_TAG)
                    .logs(nts)
                    .build());
        }
        return prods.toString();
    }

    /**
     * Queries owned purchases of one type, records them in mUnfinishedProds, reports them to RUM
     * and resends undelivered ones with needConsume true. When needresponse is true and
     * mAtomicInteger reads above zero, it answers the game with mapToPurchaseDetailsString. Every
     * early exit either replies or increments mAtomicInteger.
     */
    private void checkOngoingPurchases(String type, boolean needresponse) {

        // With no connected client or no product map, nothing can be queried.
        if ((null == billingClient) || !billingClient.isReady() || (null == mSkuDetails)) {
            if (needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {
                CGError error = CGError.GoogleBillingClientIsNull;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, error);
            } else {
                if (mAtomicInteger != null) {
                    mAtomicInteger.incrementAndGet();
                }
            }

            // The deduction flag advances here too, so it cannot stay set while checks keep
            // failing.
            resetDeductionState();
            return;
        }

        // An empty map means the product queries returned nothing. Unlike the branch above, the
        // deduction flag is not advanced here.
        if (mSkuDetails.isEmpty()) {
            if (needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {
                CGError error = CGError.GoogleBillingRequestSKUDetailListIsNull;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, error);
            } else {
                if (mAtomicInteger != null) {
                    mAtomicInteger.incrementAndGet();
                }
            }
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build();

        // The callback receives the owned purchases of this type and does all of the remaining
        // work.
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // A failed query is reported as PaymentSdkAPIExecutionFailed with its code and
                // debug message, or only counted when this check is not the one that replies.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    CGError error = CGError.PaymentSdkAPIExecutionFailed;
                    error.setExtra(billingResult.getResponseCode() + ":" + billingResult.getDebugMessage());
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(error.getErrCode())
                            .logs("checkOngoingPurchases onQueryPurchasesResponse error:" + error.toJsonString())
                            .build());

                    if (needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, error);
                    } else {
                        if (mAtomicInteger != null) {
                            mAtomicInteger.incrementAndGet();
                        }
                    }
                    return;
                }

                if (mUnfinishedProds == null) {
                    mUnfinishedProds = new ConcurrentHashMap<>();
                }

                // With no purchases of this type, the reply still lists whatever mUnfinishedProds
                // already holds, such as entries of the other type.
                if (list.size() <= 0) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("checkOngoingPurchases")
                            .eTag("payment-system-to-sdk-callback-buy")
                            .className(LOG_TAG)
                            .logs(String.format("NOT UNFINISH SKU : %s", type))
                            .build());

                    if (needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, mapToPurchaseDetailsString(mUnfinishedProds, mSkuDetails));
                    } else {
                        if (mAtomicInteger != null) {
                            mAtomicInteger.incrementAndGet();
                        }
                    }
                    resetDeductionState();
                    return;
                }

                // One JSON object per purchase for the RUM event. A JSONException leaves that
                // object partly filled, but it is still added.
                JSONArray details = new JSONArray();

                for (Purchase purchase : list) {
                    String sku = purchase.getProducts().get(0);
                    String clickId = getClickId(sku);

                    ProductDetails productDetails = mSkuDetails.get(sku);

                    JSONObject prod = new JSONObject();
                    try {
                        prod.put("click_id", clickId);
                        prod.put("product_id", sku);
                        prod.put("transaction_id", purchase.getOrderId());
                        prod.put("isAcknowledged", purchase.isAcknowledged());
                        prod.put("product_type", productDetails != null ? productDetails.getProductType() : type);
                        prod.put("state", purchase.getPurchaseState());
                        prod.put("autoRenewing", purchase.isAutoRenewing());
                        prod.put("create_ts", purchase.getPurchaseTime());
                        prod.put("provider_order_id", obtainProviderId(purchase));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    details.put(prod);

                    // Overwrites any earlier purchase recorded for the same product.
                    mUnfinishedProds.put(sku, purchase);
                }

                CGPaymentReportLog.Builder builder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).className(CGGoogleiabHelper.LOG_TAG).paymentAppId(mPaymentAppId);

                builder.response(details.toString());
                // The path shows whether this report follows a charge seen in onPurchasesUpdated.
                builder.path(!isDeducted ? "payment_request_unfinished_detail" : "payment_request_for_deliver");
                CGRum.getInstance().sendEventAction(builder.build().getParamsJson(), RumChannel.Payment);

                resetDeductionState();

                // A subscription result ends here with a reply when no non-consumable ids are set
                // and this check may answer, so no subscription is resent on that path. Otherwise
                // the counter is bumped, which lets a later in-app check reply.
                if (type.equals(BillingClient.ProductType.SUBS)) {
                    if (((mNonConsumpProductIdsFormGame == null) || (mNonConsumpProductIdsFormGame.size() <= 0))
                            && needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("checkOngoingPurchases")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .className(LOG_TAG)
                                .logs(String.format("NOT UNFINISH SKU : %s", type))
                                .build());

                        String mappedData = mapToPurchaseDetailsString(mUnfinishedProds, mSkuDetails);
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, mappedData);
                        return;
                    }
                    if (mAtomicInteger != null) {
                        mAtomicInteger.incrementAndGet();
                    }
                }

                // Resend pass over the same purchase list.
                for (Purchase purchase : list) {
                    String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("checkOngoingPurchases")
                            .eTag("payment-system-to-sdk-callback-buy")
                            .className(LOG_TAG)
                            .logs(String.format("checkOngoingPurchases:%s,type:%s,payFpid:%s,userFpid:%s",
                                    purchase.toString(), type, obfuscatedAccountId, ContextConstantUtils.getCurrentUser().getUid()))
                            .build());

                    String sku = purchase.getProducts().get(0);
                    // Skips the product currently being verified from onPurchasesUpdated.
                    if ((_purchaseing == null) || !sku.equals(_purchaseing.getProducts().get(0))) {
                        ProductDetails productDetails = mSkuDetails.get(sku);
                        boolean needSend = false;
                        // In-app purchases are resent unless they are acknowledged non-consumables
                        // outside the test-cancel list, so a consumable that is still owned was
                        // never consumed and is sent again. Products without details fall under
                        // the subscription rule below.
                        if (productDetails != null && productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                            if (isNonConsumpProduct(sku) && purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(sku)) {
                                //非消耗品无须补发
                            } else {
                                needSend = true;
                            }
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                !purchase.isAcknowledged()) {
                            //订阅完成支付未确认
                            needSend = true;
                        }

                        if (needSend) {
                            //未发货需发货
                            sendRequest(purchase, true);
                        }
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[7.0.46.0]checkOngoingPurchases hint productId:%s", sku));
                    }
                }

                // The reply is built on the UI thread when the runnable runs, so it includes
                // entries added in the meantime.
                if (needresponse && (mAtomicInteger != null) && (mAtomicInteger.get() > 0)) {
                    ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String respData = mapToPurchaseDetailsString(mUnfinishedProds, mSkuDetails);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .className(LOG_TAG)
                                    .eventParams(type)
                                    .logs(String.format("onGoingOrders:%s", mUnfinishedProds))
                                    .build());
                            mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, respData);
                        }
                    });
                }
            }
        });
    }


    /**
     * 创建BillingClient实例
     */
    final void createBillingClient(Activity activity, boolean needres) {
        // Builds the client for the given activity and, once it exists, starts the connection.
        // needres is passed along so that only game-initiated connects report failures.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("createBillingClient")
                .className(LOG_TAG)
                .eTag("createBillingClient")
                .logs("[diandian ] createBillingClient")
                .build());

        // This object becomes the purchase listener, so results of launched flows arrive in
        // onPurchasesUpdated. Pending purchases are enabled, which is why sendRequest has to
        // handle a pending purchaseState.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

        // Fallback rebuild using the current activity; the startHelper guard is released when
        // needres is true.
        if ((billingClient == null)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .className(LOG_TAG)
                    .eTag("payment-system-callback-init")
                    .logs("[diandian error] google iab reconnect billingClient")
                    .build());

            billingClient = BillingClient.newBuilder(ContextConstantUtils.getCurrentActivity()).setListener(this).enablePendingPurchases().build();
            resetStartHelper(needres);

            if ((billingClient == null)) {
                CGError error = CGError.InitGoogleIabFailed;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .className(LOG_TAG)
                        .eTag("payment-system-callback-init")
                        .errorCode(error.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null")
                        .build());
                return;
            }
        }
        // The connection work runs asynchronously on CGPayment's thread pool.
        startConnection(needres);
    }

    /**
     * Only calls that report results to the game release the guard; background connections with
     * needres false leave it alone.
     */
    final void resetStartHelper(boolean needres) {
        if (needres) {
            startHelperCount.getAndSet(0);
        }
    }

    /**
     * Reads the billing country from the connected client and stores it both in the shared
     * key-value store and in local storage under privacy_country_code. A null config is ignored.
     * The client must be non-null when this is called.
     */
    final void getBillingConfigAsync() {

        GetBillingConfigParams billingConfigParams = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(billingConfigParams, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                if (billingConfig != null) {
                    String countryCode = billingConfig.getCountryCode();

                    ContextConstantUtils.setNormalKV("country_code_billing",countryCode);

                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"privacy_country_code",countryCode);
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"country_code_billing:"+countryCode);
                }
            }
        });
    }

    /**
     * Exceptions from queuing the runnable are reported as GoogleIabConnectionFailed only when
     * needres is true; otherwise they are only logged.
     */
    final void startConnection(boolean needres) {
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startConnection:" + needres);
            mCGPayment.addThreadPool(new StartConnectionRunnable(this, needres));

        } catch (Exception e) {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .className(LOG_TAG)
                    .eTag("payment-system-callback-init")
                    .errorCode(CGError.GoogleIabConnectionFailed.getErrCode())
                    .logs("[diandian error] google iab connect error:" + e.getMessage())
                    .build());

            if (needres) {
                resetStartHelper(needres);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * 连接google service 服务
     */
    private void connectGoogleService(boolean needres) {
        // This can be reached from initialize before startHelper has obtained CGPayment.
        if (null == mCGPayment) {
            mCGPayment = CGPayment.getInstance();
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS blocks the client. With the retry flag on,
        // MakePlayServicesAvailableRunnable receives the result on the UI thread; otherwise the
        // game is told only when needres is true.
        int availableResult = avail.isGooglePlayServicesAvailable(activity);
        if (avail.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            if (mIsTryingStartGoogleService) {
                activity.runOnUiThread(new MakePlayServicesAvailableRunnable(this, avail, activity, needres, availableResult));
            } else {
                if (needres) {
                    resetStartHelper(needres);
                    popGoogleServiceUnableError(activity, avail, availableResult);
                }
            }
        } else {
            createBillingClient(activity, needres);
        }
    }

    /**
     * The resolution dialog is shown only when the retry flag is on and the error is
     * user-resolvable, and the reported error then changes from DeviceUnSupportGoogleService to
     * GoogleServiceUnavailableToPurchase. The game gets PAYINITFAIL in both cases.
     */
    final void popGoogleServiceUnableError(Activity activity, GoogleApiAvailability avail, int availableResult) {
        CGError error = CGError.DeviceUnSupportGoogleService;
        if (mIsTryingStartGoogleService && avail.isUserResolvableError(availableResult)) {
            Dialog dialog = avail.getErrorDialog(activity, availableResult, 2404);
            dialog.show();
            error = CGError.GoogleServiceUnavailableToPurchase;
        }

        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .errorCode(error.getErrCode())
                .thirdSdkErrorCode(String.valueOf(availableResult))
                .logs("google service is not availability:" + error.toJsonString())
                .build());
    }


    /**
     * Starts the product queries. It needs a non-empty id list and a ready client, and otherwise
     * releases the guard and reports PAYINITFAIL. The in-app query is queued on the thread pool
     * and chains the subscription query itself.
     */
    final void requestSKUDetails() {
        CGError error = CGError.GoogleBillingProductListIsNullFormGame;

        if ((mProductIdsFormGame == null) || (mProductIdsFormGame.size() <= 0)) {
            resetStartHelper(true);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .className(LOG_TAG)
                    .logs(error.toJsonString())
                    .build());

            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            return;
        }

        if ((billingClient == null) || !billingClient.isReady()) {
            resetStartHelper(true);
            error = CGError.GoogleBillingClientIsNull;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .className(LOG_TAG)
                    .eventParams(mProductIdsFormGame.toString())
                    .logs(error.toJsonString())
                    .build());
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            return;
        }

        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                requestDetailFromType(mProductIdsFormGame, BillingClient.ProductType.INAPP);
            }
        });
    }

    /**
     * 请求商品列表, inapp 查询完成后接着查询 subs
     */
    private void requestDetailFromType(List<String> skus, final String type) {
        // Every id is sent under the one product type, and the store returns details only for the
        // ids of that type.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String playListItem : skus) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(playListItem)
                    .setProductType(type)
                    .build();
            productList.add(product);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {

                    // Created here, sized for the game's ids, when startHelper has not made the
                    // map.
                    if (null == mSkuDetails) {
                        mSkuDetails = new ConcurrentHashMap<>(mProductIdsFormGame.size() + 1);
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("requestDetailFromType_start")
                            .className(LOG_TAG)
                            .eTag("payment-system-to-sdk-callback-buy")
                            .eventParams(mProductIdsFormGame.toString())
                            .currentState("success")
                            .logs(String.format("Retrieved %s products information, responseCode %d\n  count: %s",
                                    type.equals(BillingClient.ProductType.INAPP) ? "in-app" : "subscription", responseCode, list.size()))
                            .build());

                    // Only the first product of each result is checked. Example: with whitelist
                    // USD, a first in-app product priced in EUR clears mIsInValideCount. An in-app
                    // product with no one-time offer yields a null code, which also fails the
                    // check.
                    if ((mCurrencyWhiteList != null && mCurrencyWhiteList.size() > 0) && list.size() > 0) {

                        ProductDetails productDetails = list.get(0);
                        String currencyCode = (type.equals(BillingClient.ProductType.INAPP) && (productDetails.getOneTimePurchaseOfferDetails() != null)) ? productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : null;
                        if (type.equals(BillingClient.ProductType.SUBS) &&
                                (productDetails.getSubscriptionOfferDetails() != null) &&
                                (productDetails.getSubscriptionOfferDetails().size() > 0)) {

                            ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);

                            currencyCode = pricingPhase.getPriceCurrencyCode();
                        }
                        //判断货币在白名单中
                        if (!mCurrencyWhiteList.contains(currencyCode)) {
                            mIsInValideCount = false;
                        }
                    }
                    for (ProductDetails details : list) {
                        mSkuDetails.put(details.getProductId(), details);
                    }

                    //登录后查询是否有在途交易
                    UserInfo userInfo = ContextConstantUtils.getCurrentUser();
                    // Recovery runs once per product type, only for a logged-in user and only when
                    // auto completion is enabled.
                    if (isAutoCompleteUnfinishOrder && userInfo != null) {
                        checkOngoingPurchases(type, false);
                    }
                } else {
                    // A failed query releases the guard, but the chain below still continues.
                    resetStartHelper(true);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .thirdSdkErrorCode(String.valueOf(responseCode))
                            .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                            .className(LOG_TAG)
                            .logs(String.format("queryProductDetailsAsync error，type:%s,responseCode:%s,Message:%s", type, responseCode, billingResult.getDebugMessage()))
                            .build());
                    logDetailHint(responseCode);
                }


                // The in-app query triggers the subscription query whatever its own result, and
                // the subscription result decides the outcome. Example: with three ids, two found
                // as in-app and the subscription query failing, init still ends in PAYINITSUCCESS
                // with two entries.
                if (BillingClient.ProductType.INAPP.equals(type)) {
                    requestDetailFromType(mProductIdsFormGame, BillingClient.ProductType.SUBS);
                } else if (BillingClient.ProductType.SUBS.equals(type)) {
                    if ((mSkuDetails != null) && !mSkuDetails.isEmpty()) {
                        String respData = mapToProductDetailsString(mSkuDetails);
                        // Releases the guard so the game may refresh products with another
                        // startHelper call.
                        resetStartHelper(true);
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, respData);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("requestDetailFromType_PAYINITSUCCESS")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .className(LOG_TAG)
                                .logs("PAYINITSUCCESS " + respData)
                                .build());
                    } else {
                        // When neither query produced details, init fails, carrying the
                        // subscription query's code and debug message.
                        resetStartHelper(true);
                        String debugmsg = billingResult.getDebugMessage();
                        CGError error = CGError.InitGoogleIabFailed;
                        error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s -", responseCode, TextUtils.isEmpty(debugmsg) ? "null" : debugmsg, type));
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("requestDetailFromType")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .errorCode(error.getErrCode())
                                .eventParams(list != null ? list.toString() : "")
                                .logs(error.toJsonString())
                                .build());

                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);

                    }
                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Chooses how to finish a verified purchase when the backend does not ensure it. On the thread
     * pool, a consumable in-app product is consumed, a non-consumable one is consumed only for a
     * test-cancel entry, and anything else goes through consumeSubscription. Without a ready
     * client the game gets GoogleBillingClientIsNull.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject data, final String providerId, final String throughCargo) {
        final String productId = purchase.getProducts().get(0);
        final String clickId = getClickId(productId);
        if ((billingClient != null) && billingClient.isReady()) {
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    String skuId = purchase.getProducts().get(0);
                    ProductDetails skuDetails = mSkuDetails.get(skuId);
                    if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP) && !isNonConsumpProduct(skuId)) {
                        consumeInApp(purchase, data, providerId, throughCargo);
                    } else {
                        if (isTestNonConsumpCancelProduct(skuId)) {
                            consumeInApp(purchase, data, providerId, throughCargo);
                        } else {
                            consumeSubscription(purchase, data, providerId, throughCargo);
                        }
                    }
                }
            });
        } else {
            CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(purchase.getProducts().get(0), "");
            paymentErrorInfo.setmProviderOrderId(obtainProviderId(purchase));
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentErrorInfo);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .methodName("consumePurchase")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs("consumePurchase failed:" + error.toJsonString())
                    .build());
            sendProcessParams("payment_consume_fail", productId, "", providerId, "", clickId, getClickType(clickId), mRequestId, error);

            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", productId, "", providerId, "", clickId, getClickType(clickId), mRequestId, error);
        }
    }

    /**
     * Consumes the purchase token. On OK, the game gets a success callback keyed to the purchasing
     * account, the BI report and the optional purchase log are sent, and local records for the
     * product are cleared. On failure, the game gets GoogleBillingConsumeForInApp and the purchase
     * stays owned, so a later resend pass sends it again.
     */
    private void consumeInApp(Purchase purchase, JSONObject data, String providerId, String throughCargo) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeInApp")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeInApp:" + purchase.getProducts().get(0))
                .build());

        final String productId = purchase.getProducts().get(0);
        final String clickId = getClickId(productId);
        // Events are typed unknown when no click id is stored for the product, and normal
        // otherwise.
        CGPayment.PaymentClickType clickType = getClickType(clickId);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    sendProcessParams("payment_consume_success", productId, "", providerId, "", clickId, clickType, mRequestId, null);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("checkOngoingPurchases")
                            .className(LOG_TAG)
                            .eTag("payment_consume_id_verification")
                            .logs(String.format("Verification fpid. purchase:%s, payfpid:%s, current fpid:%s", purchase.toString(), obfuscatedAccountId, ContextConstantUtils.getCurrentUser().getUid()))
                            .build());

                    String payFpid = obtainPurchasedFpid(purchase);

                    //离线模式下回调透传参数，否则回调providerid
                    if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                        mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                    } else {
                        mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, providerId);
                    }
                    sendProcessParams("payment_buy_success", productId, "", providerId, "", clickId, clickType, mRequestId, null);

                    try {
                        // The server's data object is extended with type, title and product type
                        // before it goes into the BI report.
                        data.put("type", "googleiap");
                        ProductDetails details = mSkuDetails.get(purchase.getProducts().get(0));
                        data.put("title", details.getTitle());
                        data.put("product_type", details.getProductType());

                        if (mCGPayment != null) {
                            mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), providerId, data, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only for products with known details; isSendFbPurchaseLog may still drop
                    // test purchases.
                    if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
                        if (isSendFbPurchaseLog(data)) {
                            sendPurchaseLogToFacebook(productId);
                        }
                    }
                    // This cleanup lets the product be bought again and stops further resends for
                    // it.
                    deleteClickId(productId);
                    //从本地删除这笔数据
                    if ((mUnfinishedProds != null) && (mUnfinishedProds.size() > 0)) {
                        mUnfinishedProds.remove(productId);
                    }

                    if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                        mResendCounter.remove(purchase);
                    }
                } else {
                    int errCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();

                    CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(productId, throughCargo);
                    paymentErrorInfo.setmProviderOrderId(obtainProviderId(purchase));
                    CGError error = CGError.GoogleBillingConsumeForInApp;
                    error.setExtra(String.format("consume fail,code:%d,msg:%s", errCode, TextUtils.isEmpty(debugMessage) ? "" : debugMessage));

                    error.setPaymentError(paymentErrorInfo);

                    sendProcessParams("payment_consume_fail", productId, "", providerId, "", clickId, clickType, mRequestId, error);

                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    sendProcessParams("payment_buy_fail", productId, "", providerId, "", clickId, clickType, mRequestId, error);
                    logDetailHint(errCode);
                }
            }
        };
        // The result arrives in the listener above.
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Backend-ensured path: the server has confirmed the purchase, so success is reported without
     * consuming or acknowledging it here. Unlike the consume paths, missing product details are
     * tolerated when the BI data is filled.
     */
    private void purchaseCompleted(final Purchase purchase, final JSONObject data, final String providerId, final String throughCargo) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("purchaseCompleted")
                .logs("start purchaseCompleted，IsBackendEnsure is true")
                .build());

        String payFpid = obtainPurchasedFpid(purchase);
        final String productId = purchase.getProducts().get(0);
        final String clickId = getClickId(productId);
        CGPayment.PaymentClickType clickType = getClickType(clickId);

        if (ContextConstantUtils.IS_OFFLINE_GAMES) {
            mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
        } else {
            mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, providerId);
        }

        sendProcessParams("payment_buy_success", productId, throughCargo, providerId, "", clickId, clickType, mRequestId, null);

        try {
            data.put("type", "googleiap");
            ProductDetails details = mSkuDetails.get(purchase.getProducts().get(0));
            if (null != details) {
                data.put("title", details.getTitle());
                data.put("product_type", details.getProductType());

            }
            if (mCGPayment != null) {
                mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), providerId, data, null);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
            if (isSendFbPurchaseLog(data)) {
                sendPurchaseLogToFacebook(productId);
            }
        }
        deleteClickId(productId);
        //从本地删除这笔数据
        if ((mUnfinishedProds != null) && !mUnfinishedProds.isEmpty()) {
            mUnfinishedProds.remove(productId);
        }
        if (mResendCounter != null) {
            mResendCounter.remove(purchase);
        }
    }


    /**
     * Only writes to the log. OK returns early, and codes without a case log unknown error as the
     * reason.
     */
    final void logDetailHint(int errorCode) {
        if (errorCode == BillingClient.BillingResponseCode.OK) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("google pay error hint! ").append("error code: ").append(errorCode).append(" ， error reason: ");

        String errorHint = "unknown error";
        switch (errorCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorHint = "\n the version for the Billing API is not supported for the requested type  or the user is not eligible for in-app billing.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorHint = "the user attempts to purchases an item that they already own,\nplease try restart the game to get the item";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorHint = "the user attempts to consume an item that they do not currently own，\nplease check if there are unfinished orders.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorHint = "play store service is not connected now,  \n it could Play Store have been updated in the background while your app was still running, please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorHint = "requested feature is not supported by Play Store on the current device, \nplease try to update google service";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorHint = "the user attempts to purchases a product that is not available for purchase,\nplease checkthe if product ID in your REQUEST_PURCHASE request is misspelled,\nor the product is not published in the application's product list";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errorHint = "an error occurs during the API action being executed, \nif you try to buy an item yourself, which Google Wallet does not allow.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorHint = "the user are trying to send in-app billing request, \nbut the application is not yet in its listing announcement com.Android.Vending.BILLING permissions.\nOr the application was not signed correctly, or that user sent a malformed request, \nsuch as a request that lacks a Bundle key or that uses an unrecognized request type";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorHint = "user pressed back or canceled a dialog";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorHint = "\n an error occurs in relation to the devices network connectivity, please check your device.";
                break;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs(sb.append(errorHint).toString())
                .build());
    }

    /**
     * Frees the in-flight marker only when it refers to the given product.
     */
    private void cleanLocalPurchaseingObject(String sku) {
        if ((_purchaseing != null) && (sku.equals(_purchaseing.getProducts().get(0)))) {
            _purchaseing = null;
        }
    }

    /**
     * Acknowledges a purchase that is PURCHASED and not yet acknowledged, then reports success the
     * same way consumeInApp does. A purchase that is already acknowledged, or not in PURCHASED
     * state, gets no game callback and no cleanup.
     */
    private void consumeSubscription(Purchase purchase, JSONObject data, String providerId, String throughCargo) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeSubscription")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeSubscription:" + purchase.getProducts().get(0))
                .build());


        final String productId = purchase.getProducts().get(0);
        final String clickId = getClickId(productId);
        CGPayment.PaymentClickType clickType = getClickType(clickId);

        //已支付但未确认的订阅需要确认
        String token = purchase.getPurchaseToken();

        if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) &&
                !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        sendProcessParams("payment_consume_success", productId, "", providerId, "", clickId, clickType, mRequestId, null);

                        String payFpid = obtainPurchasedFpid(purchase);
                        if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                            mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                        } else {
                            mCGPayment.sendResultToDelegateWithFpid(payFpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, providerId);
                        }
                        sendProcessParams("payment_buy_success", productId, "", providerId, "", clickId, clickType, mRequestId, null);
                        try {
                            data.put("type", "googleiap");
                            ProductDetails details = mSkuDetails.get(purchase.getProducts().get(0));
                            data.put("title", details.getTitle());
                            data.put("product_type", details.getProductType());

                            if (mCGPayment != null) {
                                mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), providerId, data, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
                            if (isSendFbPurchaseLog(data)) {
                                sendPurchaseLogToFacebook(productId);
                            } else {
                                // Only this path logs that the purchase log was skipped.
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .className(LOG_TAG)
                                        .methodName("consumeSubscription")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .eventParams(purchase.toString())
                                        .logs(String.format("facebook LogPurchase not send sku:%s", productId))
                                        .build());
                            }
                        }
                        deleteClickId(productId);
                        //从本地删除这笔数据
                        if ((mUnfinishedProds != null) && mUnfinishedProds.containsKey(productId)) {
                            mUnfinishedProds.remove(productId);
                        }

                        if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                            mResendCounter.remove(purchase);
                        }
                    } else {
                        CGError error = CGError.GoogleBillingConsumeForSub;
                        String debugMessage = billingResult.getDebugMessage();
                        error.setExtra(String.format("consume fail,code:%d,msg:%s", billingResult.getResponseCode(), TextUtils.isEmpty(debugMessage) ? "" : debugMessage));

                        CGError.PaymentError paymentErrorInfo = new CGError.PaymentError(purchase.getProducts().get(0), throughCargo);
                        paymentErrorInfo.setmProviderOrderId(obtainProviderId(purchase));
                        error.setPaymentError(paymentErrorInfo);

                        sendProcessParams("payment_consume_fail", productId, "", providerId, "", clickId, clickType, mRequestId, error);

                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                        sendProcessParams("payment_buy_fail", productId, "", providerId, "", clickId, clickType, mRequestId, error);
                        logDetailHint(billingResult.getResponseCode());
                    }
                }
            };
            // The result arrives in the listener above.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }

    /**
     * Exact, case-sensitive match against the game's non-consumable ids; a null or empty list
     * matches nothing.
     */
    private boolean isNonConsumpProduct(String productId) {

        if ((mNonConsumpProductIdsFormGame != null) && (mNonConsumpProductIdsFormGame.size() > 0)) {
            for (String id : mNonConsumpProductIdsFormGame) {
                if (id.equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether a purchase log may be sent. Production data always passes; that is data
     * where is_test is absent, unreadable or not 1. Test data passes only when the uid appears in
     * quotes inside the whitelist text. With white_list ["u1"], uid u1 matches. Uid u12 does not
     * match ["u1"], because the quotes are part of the search.
     */
    private boolean isSendFbPurchaseLog(JSONObject data) {
        boolean isTest = false;
        if (data.has("is_test")) {
            try {
                isTest = (data.getInt("is_test") == 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //生产数据，发送日志
        if (!isTest) {
            return true;
        }

        //测试数据，将不在白名单的过滤
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        String uid = (userInfo == null) ? "" : userInfo.getUid();

        //没有白名单，则不发送
        if (mFbLogPurchaseTestList == null) {
            return false;
        }

        //存在测试列表里,发送，否则不发送
        if (mFbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("isSendFbPurchaseLog")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(data.toString())
                    .logs(String.format("facebook LogPurchase send in the test list uid:%s", uid))
                    .build());

            return true;
        }
        return false;
    }


    /**
     * Each entry is split at the = sign. Example: u1=gem_pack matches only when the current uid is
     * u1 and the product is gem_pack.
     */
    private boolean isTestNonConsumpCancelProduct(String productId) {
        if ((mTestNonConsumeCannelList != null) && (mTestNonConsumeCannelList.size() > 0)) {

            String uid = ContextConstantUtils.getCurrentUser().getUid();

            for (String id : mTestNonConsumeCannelList) {

                String array[] = id.split("=");

                if (array[0].equals(uid) && array[1].equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the purchase value by reflection to the social helper's logPurchase, passing amount,
     * currency and an empty order map. Example: 4990000 micros gives amount 4.99. Without details
     * it logs and stops. If the price lookup fails, amount stays 0.0 and currency stays empty.
     */
    private void sendPurchaseLogToFacebook(String productId) {

        ProductDetails details = mSkuDetails.get(productId);

        if (details == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .className(LOG_TAG)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .logs(String.format("sdkdetails list not has %s detail", productId))
                    .build());
            return;
        } else {

            String currencyCode = "";
            String amount = "0.0";

            if (details.getProductType().equals(BillingClient.ProductType.INAPP)) {
                if (details.getOneTimePurchaseOfferDetails() != null) {
                    double priceAmountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();          //商品的货币代码
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    amount = String.valueOf(price);
                }else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s", productId, "pd.getOneTimePurchaseOfferDetails()==null"))
                            .build());
                }
            } else {
                try {
                    ProductDetails.PricingPhase pricingPhase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    currencyCode = pricingPhase.getPriceCurrencyCode();          //商品的货币代码
                    double priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    amount = String.valueOf(price);
                }catch (Exception e){

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_sub_pice :%s",e.getMessage()))
                            .build());
                    currencyCode = "";
                }

            }

            try {
                Class<?>[] mParams = {String.class, String.class, HashMap.class};

                HashMap<String, String> orders = new HashMap<>();
                Object[] mValues = {amount, currencyCode, orders};

                // The helper is reached by class name, so when that module is not packaged the
                // call throws and the catch below only logs it.
                ReflectionUtils.invokeInstanceMethod(
                        "com.caltanix.sdk.social.facebook.CGFacebookHelper",
                        "logPurchase",
                        mParams,
                        mValues);


                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .methodName("sendPurchaseLogToFacebook")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(productId)
                        .logs(String.format("%s detail, amount:%s, currency:%s ", productId, amount, currencyCode))
                        .build());
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .className(LOG_TAG)
                        .methodName("sendPurchaseLogToFacebook")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(productId)
                        .logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace()))
                        .build());
            }
        }
    }

    /**
     * Stores a new UUID under the product id only when mUnfinishedProds exists and holds no
     * purchase for that product. In every other case it returns an empty string and stores
     * nothing.
     */
    private String createClickId(String productId) {
        String clickId = "";
        if (null != mUnfinishedProds && !mUnfinishedProds.containsKey(productId)) {
            clickId = DeviceUtils.createUuid();
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), productId, clickId);
        }
        return clickId;
    }

    /**
     * Local storage keyed by the bare product id; a missing entry reads as empty.
     */
    private String getClickId(String productId) {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), productId, "");
    }

    private CGPayment.PaymentClickType getClickType(String clickId) {
        return TextUtils.isEmpty(clickId) ? CGPayment.PaymentClickType.unknown : CGPayment.PaymentClickType.normal;
    }

    /**
     * Removes the stored click id; a null product id is ignored.
     */
    private void deleteClickId(String productId) {
        if (null != productId) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), productId);
        }
    }


    private String obtainPurchasedFpid(Purchase purchase) {
        String payFpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        if (!TextUtils.isEmpty(payFpid)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("getAccountIdentifiers purchasedFpid:%s", payFpid));
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "nothing");
            return null;
        }
        return payFpid;
    }

    private String obtainProviderId(Purchase purchase) {
        String providerId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        if (!TextUtils.isEmpty(providerId)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("getAccountIdentifiers providerId:%s", providerId));
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "nothing");
            return null;
        }
        return providerId;
    }

    /**
     * Rebuilds mUnfinishedProds from scratch. The map is cleared at once and refilled
     * asynchronously by the in-app and subscription queries; failed queries add nothing.
     */
    private void updateUnfinishedDetails() {
        if (mUnfinishedProds == null) {
            mUnfinishedProds = new ConcurrentHashMap<>();
        } else {
            mUnfinishedProds.clear();
        }
        final String[] BILLING_TYPES = new String[]{
                BillingClient.ProductType.INAPP,
                BillingClient.ProductType.SUBS
        };

        for (String type : BILLING_TYPES) {

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(type)
                    .build();

            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    for (Purchase purchase : list) {
                        mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
                    }
                }
            });
        }
    }

    /**
     * Resolution order: CGPayment's current URL, then the stored domain_key value, then
     * mPaymentServerUrl. mPaymentServerUrl is reloaded from storage and stripped of the callback
     * path when empty, and is given a trailing slash. After that come CGPayment's first-domain URL
     * and its stored copy, and finally an empty string.
     */
    private String getPaymentServerUrl() {

        String url = "";
        // 先从支付模块中去拿，payment_url不为空
        url = CGPayment.getInstance().getPaymentUrl();

        if (TextUtils.isEmpty(url)) {
            url = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "domain_key_payment_server_url", "");
        }

        if (!TextUtils.isEmpty(url)) {
            return url;
        } else {
            if (TextUtils.isEmpty(mPaymentServerUrl)) {
                mPaymentServerUrl = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "payment_server_url", "");
                if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                    mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
                }
            }

            if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                // Only this branch adds the slash, so base becomes base/. URLs from CGPayment or
                // the domain keys are returned exactly as stored.
                if (!mPaymentServerUrl.endsWith("/")) {
                    mPaymentServerUrl = mPaymentServerUrl + "/";
                }
                return mPaymentServerUrl;
            } else {
                if (TextUtils.isEmpty(url)) {
                    url = CGPayment.getInstance().getPaymentFirstDomainUrl();
                }

                if (TextUtils.isEmpty(url)) {
                    url = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "first_domain_key_payment_server_url", "");
                }

                if (!TextUtils.isEmpty(url)) {
                    return url;
                }

                return "";
            }
        }
    }

    /**
     * Clears isDeducted after one call when there are no non-consumable ids, or after two calls
     * when there are. Example with ids set: the first call makes deductCount 1 and keeps the flag;
     * the second makes it 2, clears the flag and resets the count.
     */
    private void resetDeductionState() {

        if (!isDeducted) {
            return;
        }

        if ((mNonConsumpProductIdsFormGame == null) || (mNonConsumpProductIdsFormGame.size() == 0)) {
            isDeducted = false;
            return;
        }

        if (deductCount.incrementAndGet() >= 2) {
            isDeducted = false;
            deductCount.getAndSet(0);
        }
    }


    /**
     * Returns null when the map is missing or holds no purchase for the product.
     */
    private Purchase getUnfinishedDetails(String productId) {
        Purchase detail = null;

        if (mUnfinishedProds != null && mUnfinishedProds.containsKey(productId)) {
            detail = mUnfinishedProds.get(productId);
        }

        return detail;
    }

    /**
     * Emits one payment process event to RUM, setting optional fields only when they are present.
     * Price and currency come from mSkuDetails using the same micros division as elsewhere. The
     * order id and purchase state come from any unfinished purchase recorded for the product.
     */
    final void sendProcessParams(String path, String productId, String throughCargo, String providerId, String serverId, String clickId, CGPayment.PaymentClickType clickType, String cgRequestId, CGError error) {


        CGPaymentReportLog.Builder builder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .paymentAppId(mPaymentAppId)
                .className(LOG_TAG)
                .throughCargo(throughCargo)
                .path(path)
                .productId(productId)
                .providerId(providerId)
                .gateWay("googleiap");

        if (null != error) {
            builder.errorCode(error.getErrCode()).errorMsg(error.toJsonString());
        }

        if (!TextUtils.isEmpty(serverId)) {
            builder.serverId(serverId);
        }
        if (!TextUtils.isEmpty(clickId)) {
            builder.clickId(clickId);
        }

        if (null != clickType) {
            builder.clickType(clickType.name());
        }

        if (!TextUtils.isEmpty(providerId)) {
            builder.cgRequestId(providerId);
        }

        if (null != mSkuDetails && mSkuDetails.containsKey(productId)) {
            ProductDetails pd = mSkuDetails.get(productId);
            if (pd.getProductType().equals(BillingClient.ProductType.INAPP)) {

                if (pd.getOneTimePurchaseOfferDetails() != null) {
                    double priceAmountMicros = pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    String formatPrice = String.valueOf(price);
                    String currencyCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    builder.amount(formatPrice);
                    builder.currencyCode(currencyCode);
                }else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s", productId, "pd.getOneTimePurchaseOfferDetails()==null"))
                            .build());
                }
            } else {
                try {
                    ProductDetails.PricingPhase pricingPhase = pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    double priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    double price = priceAmountMicros / 1000000.0d;    //商品价格，格式为string(非micro unit,例如price为9.99)
                    String formatPrice = String.valueOf(price);
                    String currencyCode = pricingPhase.getPriceCurrencyCode();          //商品的货币代码
                    builder.amount(formatPrice);
                    builder.currencyCode(currencyCode);
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_sub_pice :%s",e.getMessage()))
                            .build());
                }
            }
        }

        // Uses whatever purchase is currently recorded for the product, which may belong to an
        // earlier attempt.
        Purchase detail = getUnfinishedDetails(productId);
        if (detail != null) {
            builder.transactionId(detail.getOrderId()).state(detail.getPurchaseState());
        }

        CGRum.getInstance().sendEventAction(builder.build().getParamsJson(), RumChannel.Payment);
    }


}
