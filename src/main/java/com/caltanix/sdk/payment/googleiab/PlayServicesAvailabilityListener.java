/*
 * Handles the result of the Play services availability request. On success it creates the billing
 * client with the same activity and showError flag. On failure it logs the exception, and only
 * when showError is set does it reset startHelperCount and show the error dialog for the original
 * errorCode.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.utils.LogUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class PlayServicesAvailabilityListener implements OnCompleteListener<Void> {
    final MakePlayServicesAvailableRunnable owner;

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.owner.helper.createBillingClient(this.owner.activity, this.owner.showError);
        } else {
            // A failed task may have no exception; the log then reads "null".
            Exception exception = task.getException();
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, CGGoogleiabHelper.LOG_TAG, "makeGooglePlayServicesAvailable Failure :" + (exception != null ? exception.getMessage() : "null"));
            if (this.owner.showError) {
                this.owner.helper.startHelperCount.getAndSet(0);
                this.owner.helper.popGoogleServiceUnableError(this.owner.activity, this.owner.availability, this.owner.errorCode);
            }
        }
    }

    PlayServicesAvailabilityListener(MakePlayServicesAvailableRunnable outer) {
        this.owner = outer;
    }
}
