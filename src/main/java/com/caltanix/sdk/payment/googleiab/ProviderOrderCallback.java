package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.payment.CGPayment;

class ProviderOrderCallback implements CGPayment.NetworkCallback {
    final CGGoogleiabHelper helper;
    final String productId;
    final String throughCargo;
    final String serverId;
    final String clickId;

    @Override
    public void success(String providerOrderId) {
        CGGoogleiabHelper.providerId = providerOrderId;
        this.helper.sendProcessParams(CGPayment.PAYMENT_UPLOAD_TC_SUCCESS, this.productId, this.throughCargo, providerOrderId, this.serverId, this.clickId, CGPayment.PaymentClickType.normal, "", null);
        this.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, this.productId, providerOrderId, this.throughCargo);
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new LaunchBillingFlowRunnable(this, providerOrderId));
    }

    @Override
    public void fail(CGError error) {
        this.helper.sendProcessParams(CGPayment.PAYMENT_UPLOAD_TC_FAIL, this.productId, this.throughCargo, "", this.serverId, this.clickId, CGPayment.PaymentClickType.error, "", error);
        this.helper.sendProcessParams(CGPayment.PAYMENT_BUY_FAIL, this.productId, this.throughCargo, "", this.serverId, this.clickId, CGPayment.PaymentClickType.error, "", error);
    }

    ProviderOrderCallback(CGGoogleiabHelper outer, String productId, String throughCargo, String serverId, String clickId) {
        this.helper = outer;
        this.productId = productId;
        this.throughCargo = throughCargo;
        this.serverId = serverId;
        this.clickId = clickId;
    }
}
