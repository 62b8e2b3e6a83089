// Plain stand-in for Google UMP's ConsentForm (a consent service, not rebuilt): showing it is dismissed at once, with the error a test set or else with consent obtained; the callback arrives on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FormError error = UserMessagingPlatform.getConsentFormDismissError();
                if (error == null) {
                    UserMessagingPlatform.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                }
                listener.onConsentFormDismissed(error);
            }
        });
    }
}
