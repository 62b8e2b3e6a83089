/*
 * Receives progress values of a video share's upload, then its completion.
 */
package com.caltanix.sdk.social.facebook.listeners;

public interface OnFacebookGamingVideoShareListener {
    void onProgress(int progress);

    void onVideoUpLoadCompleted();
}
