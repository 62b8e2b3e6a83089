// Plain stand-in for Google Play Billing's BillingClient (a billing service, not rebuilt): it connects at once, answers a product for each product id it is asked for (a subscription when the id contains "sub", else an in-app product), and ends every purchase flow unpaid (USER_CANCELED) unless a test has called setNextFlowPaid(true); the purchase of a paid flow stays owned until it is consumed. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here, and build() works without it; the real client's build() throws
         * unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * These maps are static, so they are shared by every client and outlive endConnection(); the
     * real client reads owned purchases from Google Play.
     */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>();
    private static boolean nextFlowPaid;
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: the next purchase flow ends paid (a purchase of the flow's product) instead of canceled.
     */
    public static synchronized void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds at once here; the real client binds to the Play service and can
        // report a failure or a disconnect.
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        // The country code is always "US" here; the real client returns the country of the user's
        // Play account.
        mainHandler.post(() -> configListener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK, ""), new BillingConfig("US")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                // Any id is answered by its spelling alone; the real client lists only products
                // set up in the Play Console.
                if (product.getProductType().equals(typeOf(product.getProductId()))) {
                    details.add(new ProductDetails(product.getProductId(), product.getProductType()));
                }
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result, details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (Map.Entry<String, Purchase> owned : ownedPurchases.entrySet()) {
                    if (params.getProductType().equals(ownedTypes.get(owned.getKey()))) {
                        purchases.add(owned.getValue());
                    }
                }
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result, purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            // No purchase screen is shown on the activity, and a product that is still owned is
            // not refused; the real client answers ITEM_ALREADY_OWNED for an unconsumed in-app
            // product.
            if (nextFlowPaid) {
                nextFlowPaid = false;
                try {
                    purchase = newPurchase(activity.getPackageName(), product, params);
                } catch (JSONException e) {
                    return new BillingResult(BillingResponseCode.ERROR, e.toString());
                }
                ownedPurchases.put(purchase.getPurchaseToken(), purchase);
                ownedTypes.put(purchase.getPurchaseToken(), product.getProductType());
            }
        }
        if (purchase != null) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        boolean owned;
        synchronized (BillingClient.class) {
            owned = ownedPurchases.remove(token) != null;
            ownedTypes.remove(token);
        }
        BillingResult result = result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            Purchase purchase = ownedPurchases.get(token);
            if (purchase != null) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    ownedPurchases.put(token, new Purchase(json.toString(), purchase.getSignature()));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        BillingResult result = result(code);
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result));
    }

    private static String typeOf(String productId) {
        return productId.toLowerCase(Locale.ROOT).contains("sub") ? ProductType.SUBS : ProductType.INAPP;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private static Purchase newPurchase(String packageName, ProductDetails product, BillingFlowParams params) throws JSONException {
        orderCount++;
        JSONObject json = new JSONObject()
                .put("orderId", String.format(Locale.ROOT, "GPA.0000-0000-0000-%05d", orderCount))
                .put("packageName", packageName)
                .put("productId", product.getProductId())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                .put("obfuscatedProfileId", params.getObfuscatedProfileId())
                .put("quantity", 1)
                .put("autoRenewing", ProductType.SUBS.equals(product.getProductType()))
                .put("acknowledged", false);
        // The signature is plain text; on the real client it is a signature of the JSON that the
        // app's Play public key can verify.
        return new Purchase(json.toString(), "standin-signature-" + orderCount);
    }
}
