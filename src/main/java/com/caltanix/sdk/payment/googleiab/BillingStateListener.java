/*
 * Handles Play Billing connection callbacks for a single StartConnectionRunnable attempt. Both
 * callbacks first clear the helper's isTryConnectingGoogleService flag, so a later attempt may
 * start. On an OK result it fetches the billing config, requests product details only when
 * reportInitFailure is set, and marks the helper started. Any other result resets the helper's
 * start state and passes the result to ConnectionFailedRunnable on the UI thread.
 * reportInitFailure decides whether failures reach the payment delegate as PAYINITFAIL.
 */
package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

class BillingStateListener implements BillingClientStateListener {
    /**
     * Supplies both the helper and the reportInitFailure flag of the attempt that created this
     * listener.
     */
    final StartConnectionRunnable owner;

    @Override
    public void onBillingServiceDisconnected() {
        // compareAndSet clears the flag only if it is set, leaving it unchanged otherwise.
        this.owner.helper.isTryConnectingGoogleService.compareAndSet(true, false);
        CGError error = CGError.GoogleBillingServiceDisConnect;
        // A silent attempt (reportInitFailure false) only logs the disconnect; the delegate is not
        // told.
        if (this.owner.reportInitFailure) {
            this.owner.helper.startHelperCount.getAndSet(0);
            this.owner.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(CGGoogleiabHelper.LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("onBillingServiceDisconnected").className(CGGoogleiabHelper.LOG_TAG).eTag("payment-system-callback-init").logs("BillingServiceDisconnected error:" + error.toJsonString()).build());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        this.owner.helper.isTryConnectingGoogleService.compareAndSet(true, false);
        LogUtil.terminal(LogUtil.LogType.d, null, CGGoogleiabHelper.LOG_TAG, "isTryConnectingGoogleService:" + this.owner.helper.isTryConnectingGoogleService.get());
        int responseCode = billingResult.getResponseCode();
        // The success path returns early, so resetStartHelper and the failure runnable are reached
        // only for non-OK codes.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            this.owner.helper.getBillingConfigAsync();
            if (this.owner.reportInitFailure) {
                this.owner.helper.requestSKUDetails();
            }
            this.owner.helper.mHelperStarted = true;
            return;
        }
        this.owner.helper.resetStartHelper(this.owner.reportInitFailure);
        // Error mapping, delegate reporting and any reconnect all run on the current activity's UI
        // thread.
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new ConnectionFailedRunnable(this, billingResult, responseCode));
    }

    BillingStateListener(StartConnectionRunnable outer) {
        this.owner = outer;
    }
}
