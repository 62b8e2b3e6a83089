// Plain stand-in for Google UMP's UserMessagingPlatform (a consent service, not rebuilt): it holds what a test sets (consent status, form availability, whether GDPR applies, errors); by default no consent form is required.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();
    private static int consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    private static boolean consentFormAvailable = false;
    private static boolean gdprApplies = false;
    private static FormError consentInfoUpdateError;
    private static FormError consentFormDismissError;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener successListener,
                                       final OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The form loads only when a test has set consentFormAvailable; otherwise the
                // failure listener gets error code 1, whereas the real UMP fetches the form over
                // the network.
                if (consentFormAvailable) {
                    successListener.onConsentFormLoadSuccess(new ConsentForm());
                } else {
                    failureListener.onConsentFormLoadFailure(new FormError(1, "No available form can be built."));
                }
            }
        });
    }

    /**
     * These setters and the dismiss error have no counterpart in the real UMP; tests use them to
     * set what ConsentInformation reports.
     */
    public static synchronized void setConsentStatus(int status) {
        consentStatus = status;
    }

    public static synchronized int getConsentStatus() {
        return consentStatus;
    }

    public static synchronized void setConsentFormAvailable(boolean available) {
        consentFormAvailable = available;
    }

    public static synchronized boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public static synchronized void setGdprApplies(boolean applies) {
        gdprApplies = applies;
    }

    public static synchronized boolean isGdprApplies() {
        return gdprApplies;
    }

    public static synchronized void setConsentInfoUpdateError(FormError error) {
        consentInfoUpdateError = error;
    }

    public static synchronized FormError getConsentInfoUpdateError() {
        return consentInfoUpdateError;
    }

    public static synchronized void setConsentFormDismissError(FormError error) {
        consentFormDismissError = error;
    }

    public static synchronized FormError getConsentFormDismissError() {
        return consentFormDismissError;
    }
}
