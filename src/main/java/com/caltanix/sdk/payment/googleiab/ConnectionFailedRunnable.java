/*
 * Turns a failed billing setup result into either a retry or a reported error.
 * SERVICE_DISCONNECTED starts one new connection, and only if the static client exists, is not
 * ready and no attempt is already in flight. Every other code becomes a CGError, which is logged
 * and sent to the delegate as PAYINITFAIL when the attempt's reportInitFailure is set.
 */
package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

class ConnectionFailedRunnable implements Runnable {
    final BillingStateListener listener;
    final BillingResult result;
    final int responseCode;

    @Override
    public void run() {
        // For example, debug message "x" with code 3 gives "google service connection failed:x
        // (3)".
        String format = String.format("google service connection failed:%s (%s)", this.result.getDebugMessage(), this.responseCode);
        CGError error = CGError.createNewError(format);
        // SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE map to their specific errors; other codes
        // keep the generic error. All of them carry the formatted message as extra.
        if (this.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            if (this.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                error = CGError.GoogleServiceUnavailableToPurchase;
            } else if (this.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                error = CGError.GoogleBillingUnavailableOnDevice;
            }
            error.setExtra(format);
            this.listener.owner.helper.logDetailHint(this.responseCode);
            if (this.listener.owner.reportInitFailure) {
                this.listener.owner.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(CGGoogleiabHelper.LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).thirdSdkErrorCode(String.valueOf(this.responseCode)).errorCode(error.getErrCode()).className(CGGoogleiabHelper.LOG_TAG).logs("onBillingSetupFinished:" + error.toJsonString()).build());
            return;
        }
        // SERVICE_DISCONNECTED is never reported to the delegate here; it only leads to a
        // reconnect.
        if (CGGoogleiabHelper.billingClient != null && !CGGoogleiabHelper.billingClient.isReady() && !this.listener.owner.helper.isTryConnectingGoogleService.get()) {
            // The flag is set before startConnection so another runnable cannot start a second
            // attempt; the new BillingStateListener clears it. The retry keeps the original
            // reportInitFailure.
            this.listener.owner.helper.isTryConnectingGoogleService.compareAndSet(false, true);
            this.listener.owner.helper.startConnection(this.listener.owner.reportInitFailure);
        }
    }

    ConnectionFailedRunnable(BillingStateListener outer, BillingResult billingResult, int responseCode) {
        this.listener = outer;
        this.result = billingResult;
        this.responseCode = responseCode;
    }
}
