/*
 * Called once the image upload of a gaming share has completed.
 */
package com.caltanix.sdk.social.facebook.listeners;

public interface OnFacebookGamingImageShareListener {
    void onImageUpLoadCompleted();
}
