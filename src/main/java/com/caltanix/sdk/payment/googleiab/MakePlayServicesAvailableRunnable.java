/*
 * Asks Google Play services to make itself available on the given activity, which may show a
 * system prompt. The outcome goes to PlayServicesAvailabilityListener, which reads helper,
 * activity, showError and errorCode back from this runnable.
 */
package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

class MakePlayServicesAvailableRunnable implements Runnable {
    final CGGoogleiabHelper helper;
    final GoogleApiAvailability availability;
    final Activity activity;
    final boolean showError;
    final int errorCode;

    @Override
    public void run() {
        // Completion is delivered asynchronously through the task listener.
        availability.makeGooglePlayServicesAvailable(activity).addOnCompleteListener(new PlayServicesAvailabilityListener(this));
    }

    MakePlayServicesAvailableRunnable(CGGoogleiabHelper outer, GoogleApiAvailability googleApiAvailability, Activity currentActivity, boolean showError, int errorCode) {
        helper = outer;
        availability = googleApiAvailability;
        activity = currentActivity;
        this.showError = showError;
        this.errorCode = errorCode;
    }
}
