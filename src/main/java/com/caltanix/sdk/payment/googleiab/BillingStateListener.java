package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

class BillingStateListener implements BillingClientStateListener {
    final StartConnectionRunnable owner;

    @Override
    public void onBillingServiceDisconnected() {
        this.owner.helper.isTryConnectingGoogleService.compareAndSet(true, false);
        CGError cGError = CGError.GoogleBillingServiceDisConnect;
        if (this.owner.reportInitFailure) {
            this.owner.helper.startHelperCount.getAndSet(0);
            this.owner.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, cGError);
        }
        CGNormalReportLog.Builder methodName = new CGNormalReportLog.Builder(CGGoogleiabHelper.LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("onBillingServiceDisconnected");
        String str = CGGoogleiabHelper.LOG_TAG;
        LogUtil.terminal(methodName.className(str).eTag("payment-system-callback-init").logs("BillingServiceDisconnected error:" + cGError.toJsonString()).build());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        this.owner.helper.isTryConnectingGoogleService.compareAndSet(true, false);
        LogUtil.LogType logType = LogUtil.LogType.d;
        String str = CGGoogleiabHelper.LOG_TAG;
        LogUtil.terminal(logType, null, str, "isTryConnectingGoogleService:" + this.owner.helper.isTryConnectingGoogleService.get());
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            this.owner.helper.getBillingConfigAsync();
            if (this.owner.reportInitFailure) {
                this.owner.helper.requestSKUDetails();
            }
            this.owner.helper.mHelperStarted = true;
            return;
        }
        this.owner.helper.resetStartHelper(this.owner.reportInitFailure);
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new ConnectionFailedRunnable(this, billingResult, responseCode));
    }

    BillingStateListener(StartConnectionRunnable outer) {
        this.owner = outer;
    }
}
