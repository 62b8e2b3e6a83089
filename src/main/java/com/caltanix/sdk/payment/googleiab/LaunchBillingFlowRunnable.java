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
        ProductDetails productDetails = this.parent.helper.mSkuDetails.get(this.parent.productId);
        BillingFlowParams.ProductDetailsParams.Builder productDetails2 = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            productDetails2.setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken());
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(productDetails2.build());
        LogUtil.NetLogType netLogType = LogUtil.NetLogType.rum;
        LogUtil.LogType logType = LogUtil.LogType.d;
        String str = CGGoogleiabHelper.LOG_TAG;
        String str2 = "start payment api, productId:%s mUid:%s providerId:%s";
        Object[] objArr = new Object[3];
        objArr[0] = this.parent.productId;
        objArr[1] = this.parent.helper.mUid;
        objArr[2] = this.providerId;
        LogUtil.terminal(logType, netLogType, str, String.format(str2, objArr));
        BillingFlowParams build = BillingFlowParams.newBuilder().setProductDetailsParamsList(arrayList).setObfuscatedAccountId(this.parent.helper.mUid).setObfuscatedProfileId(this.providerId).build();
        CGGoogleiabHelper.billingClient.launchBillingFlow(ContextConstantUtils.getCurrentActivity(), build);
    }

    LaunchBillingFlowRunnable(ProviderOrderCallback outer, String providerId) {
        this.parent = outer;
        this.providerId = providerId;
    }
}
