/*
 * Bridges the Google Play in-app billing helper to Unity. Static methods turn Unity's string
 * arguments, often JSON arrays, into calls on CGGoogleiabHelper. A single static GoogleiabDelegate
 * receives payment events from CGPayment and forwards each one as a JSON message to the stored
 * Unity callback. setDelegate stores that callback and registers both the payment delegate and a
 * subscription-error delegate; startHelper with product ids registers the payment delegate again.
 * The callback field is read at event time, so events raised before setDelegate are passed on with
 * a null callback.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.googleiab.GooglePlayIAPData;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CGGoogleiabWrapper {

    private static String LOG_TAG = "CGGoogleiabWrapper";
    /**
     * This is the Unity callback shared by every forwarded event; only setDelegate assigns it.
     */
    private static CGSDKUnityCallBack callBack;

    //startHelper
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        // This overload passes a null product list and does not register the delegate, unlike the
        // string overload.
        CGGoogleiabHelper.getInstance().startHelper(null);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String productIdsStr) {
        // The delegate is registered first so that the init error paths below, and the helper's
        // later results, reach it.
        CGPayment.getInstance().setDelegate(delegate);

        try {
            // Expects a JSON array of strings; for example ["coins_100","vip"] becomes a
            // two-element list. An empty array "[]" reports InitGoogleIabFailed without starting
            // the helper. The same error is reported for text that is not a JSON array, or for an
            // element getString cannot read.
            JSONArray mJsonArrayProductIds = new JSONArray(productIdsStr);
            if (mJsonArrayProductIds.length() > 0) {
                List<String> productIds = new ArrayList<String>(mJsonArrayProductIds.length());
                int size = mJsonArrayProductIds.length();
                for (int i = 0; i < size; i++) {
                    productIds.add(mJsonArrayProductIds.getString(i));
                }
                CGGoogleiabHelper.getInstance().startHelper(productIds);
            } else {
                if (delegate != null) {
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    }

    //setNonConsumptionProductids
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String productIds) {
        try {
            // Unlike startHelper, an empty array or a parse failure here reports nothing and never
            // calls the helper.
            JSONArray mJsonArrayProductIds = new JSONArray(productIds);
            if (mJsonArrayProductIds.length() > 0) {
                List<String> nonConsumpProductIds = new ArrayList<String>(mJsonArrayProductIds.length());
                int size = mJsonArrayProductIds.length();
                for (int i = 0; i < size; i++) {
                    nonConsumpProductIds.add(mJsonArrayProductIds.getString(i));
                }
                CGGoogleiabHelper.getInstance().setNonConsumpProductIds(nonConsumpProductIds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //支付校验
    public static void paymentServerApi(String googlePlayIABDataStr) {
        // The JSON text is converted by GooglePlayIAPData.strToObj and handed as is to the
        // helper's payment server call.
        GooglePlayIAPData googlePlayIAPData = GooglePlayIAPData.strToObj(googlePlayIABDataStr);
        CGGoogleiabHelper.getInstance().paymentServerApi(googlePlayIAPData);
    }

    //发起buy 不带扩展
    public static void buy(String productId, String providerOrderId) {
        CGGoogleiabHelper.getInstance().buy(productId, providerOrderId);
    }

    //发起buy 带扩展
    public static void buy(String productId, String providerOrderId, String extendJsonStr) {
        // Same as the two-argument buy, with extendJsonStr passed through unchanged.
        CGGoogleiabHelper.getInstance().buy(productId, providerOrderId, extendJsonStr);
    }

    //查询是否能购买
    public static boolean canMakePurchases() {
        return CGGoogleiabHelper.getInstance().canMakePurchases();
    }


    public static void checkOngoingSubscripthonOrders() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
    }
    
    public static void getThroughCargoWithProviderOrderId(String providerOrderId) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().getThroughCargoWithProviderOrderId(providerOrderId);
    }

    /**
     * 尝试处理之前还没有正确处理完的订单
     */
    public static void tryCompleteUnFinishPayWithHands() {
        CGGoogleiabHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }


    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack cgsdkUnityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", cgsdkUnityCallBack != null ? "non-null" : "null"));

        // The callback is assigned before the delegates are registered, so events raised by either
        // delegate go to the new callback.
        callBack = cgsdkUnityCallBack;

        // 原生nativeDelegate
        CGPayment.getInstance().setDelegate(delegate);


        // 原生nativeCheckOnGoingSubScriptOrderErrorDelegate
        CGPayment.getInstance().setCheckOnGoingSubScriptOrderErrorDelegate(new CGPayment.CheckOnGoingSubScriptOrderErrorDelegate() {
            @Override
            public void onCheckOnGoingSubScriptOrderError(CGError error) {
                JsonObject jsobj = new JsonObject();
                jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCheckOngoingSubscriptOrdersError");
                jsobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
            }
        });

    }

    /**
     * Static initialization makes this non-null before any static method runs, even though it is
     * declared below them. The same instance is registered on every setDelegate call and on string
     * startHelper calls.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();
    private static class GoogleiabDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(String message) {
            // A null message becomes "" so Unity always gets a string MESSAGE instead of a JSON
            // null.
            if (message == null) {
                message = "";
            }

            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            jsobj.addProperty(CGWrapperUtils.MESSAGE, message);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onInitializeError(CGError machineErrorCode) {

            // machineErrorCode must be non-null, since its toJsonString result becomes the ERROR
            // string.
            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            jsobj.addProperty(CGWrapperUtils.ERROR, machineErrorCode.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {

            // Gson stores a null String argument as JSON null, so any of these three fields may
            // arrive as null in Unity.
            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            jsobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsobj.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            jsobj.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {

            // For example, onPurchaseSuccess("coins_100", "abc") sends an object whose handler is
            // OnPaymentPurchaseSuccess, with PRODUCT_ID "coins_100" and THROUGH_CARGO "abc".
            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jsobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsobj.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            // Unlike onPurchaseSuccess, this sends the provider order id instead of the through
            // cargo, under its own handler name.
            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccessWithOrderId");
            jsobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsobj.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {

            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            jsobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onOrderInfoSuccess(String throughCargo, String productId) {

            JsonObject jsobj = new JsonObject();
            // Order-info results are delivered under the OnGetThroughCargo handler names, not
            // names built from the method name.
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            jsobj.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            jsobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onOrderInfoError(CGError error){

            JsonObject jsobj = new JsonObject();
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            jsobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String subcriptOrderJsonStr) {
            // subcriptOrderJsonStr must be non-null, because toString is called on it for logging.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkOngoingSubscripthonOrders：" + subcriptOrderJsonStr.toString());

            JsonObject jsobj = new JsonObject();
            // This handler name starts with a lowercase letter, unlike the others, and the Unity
            // side must match it exactly.
            jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            // The order data goes under MESSAGE as a string, not parsed into nested JSON.
            jsobj.addProperty(CGWrapperUtils.MESSAGE, subcriptOrderJsonStr);
            CGWrapperUtils.UnitSendMessage(callBack, jsobj.toString());
        }
    }


}
