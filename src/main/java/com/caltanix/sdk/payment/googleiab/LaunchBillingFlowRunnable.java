package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.ArrayList;

class LaunchBillingFlowRunnable implements Runnable {
    final ProviderOrderCallback parent;
    final String providerId;

    @Override
    public void run() {
        // Precondition: product details for productId must already be cached in mSkuDetails.
        ProductDetails productDetails = this.parent.helper.mSkuDetails.get(this.parent.productId);
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // Play requires an offer token for subscriptions; the first offer is always chosen, so
            // the product must have at least one.
            productDetailsParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams.build());
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, CGGoogleiabHelper.LOG_TAG, String.format("start payment api, productId:%s mUid:%s providerId:%s", this.parent.productId, this.parent.helper.mUid, this.providerId));
        // Relies on the static billingClient being connected and a current activity being
        // available to host the purchase UI.
        CGGoogleiabHelper.billingClient.launchBillingFlow(ContextConstantUtils.getCurrentActivity(), BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(this.parent.helper.mUid).setObfuscatedProfileId(this.providerId).build());
    }

    LaunchBillingFlowRunnable(ProviderOrderCallback outer, String providerId) {
        this.parent = outer;
        this.providerId = providerId;
    }
}
