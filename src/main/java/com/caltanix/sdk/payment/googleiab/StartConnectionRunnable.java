/*
 * Starts the static billing client's connection with a new BillingStateListener. That listener
 * reads helper and reportInitFailure from this runnable, so reportInitFailure decides whether
 * connection failures reach the payment delegate.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.utils.LogUtil;

class StartConnectionRunnable implements Runnable {
    final CGGoogleiabHelper helper;
    final boolean reportInitFailure;

    @Override
    public void run() {
        LogUtil.terminal(LogUtil.LogType.d, null, CGGoogleiabHelper.LOG_TAG, "billingClient.startConnection:" + this.reportInitFailure);
        // Requires CGGoogleiabHelper.billingClient to have been created before this runs.
        CGGoogleiabHelper.billingClient.startConnection(new BillingStateListener(this));
    }

    StartConnectionRunnable(CGGoogleiabHelper outer, boolean reportInitFailure) {
        this.helper = outer;
        this.reportInitFailure = reportInitFailure;
    }
}
