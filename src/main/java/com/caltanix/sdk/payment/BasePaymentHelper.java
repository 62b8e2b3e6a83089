package com.caltanix.sdk.payment;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * A payment channel of the payment module (googleiab, cdkey, ...), loaded by name from the module's
 * "adapters" and initialized with the config under its name. The callbacks do nothing unless the helper overrides them.
 */
public abstract class BasePaymentHelper {
    protected boolean helperInitialized;

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    /**
     * The BI payment data of a product, in the form CGPayment.createBaseDateToBiPayment gives.
     */
    protected abstract JsonObject createBaseDateToBiPayment(String productId, Object data);

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
