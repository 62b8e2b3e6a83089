// Plain stand-in for Google UMP's ConsentInformation (a consent service, not rebuilt): it answers the consent status and form availability a test set in UserMessagingPlatform (default: not required, no form) and writes IABTCF_gdprApplies to the default SharedPreferences on an update; callbacks arrive on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(final Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         final OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FormError error = UserMessagingPlatform.getConsentInfoUpdateError();
                if (error != null) {
                    failureListener.onConsentInfoUpdateFailure(error);
                    return;
                }
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putInt("IABTCF_gdprApplies", UserMessagingPlatform.isGdprApplies() ? 1 : 0)
                        .apply();
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public int getConsentStatus() {
        return UserMessagingPlatform.getConsentStatus();
    }

    public boolean isConsentFormAvailable() {
        return UserMessagingPlatform.isConsentFormAvailable();
    }
}
