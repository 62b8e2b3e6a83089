package com.caltanix.sdk.webresource;

import com.caltanix.sdk.CGError;

/**
 * The SDK's web apps (pages shipped in the assets as {@code <app>/dist/}, updated online): the way in to
 * {@link CGWRPeresenter}.
 */
public class CGWebResourceManager {

    public interface CGSWebResourceOnlineUpdateCallback {
        /**
         * The outcome of an online update of the web app's resources: null error when the resources are up to date
         * (already the newest version, or the new version was downloaded and unpacked).
         */
        void OnWebResourceResult(String appName, CGError error);
    }

    /** The web app's index page: the downloaded version when it has one, else the one in the assets. */
    public static String getWebResourcePathWithWebAppName(String appName) {
        return CGWRPeresenter.getInstance().getWebResourcePathWithWebAppName(appName);
    }

    /** Asks the config server for a newer version of the web app and downloads it. */
    public static void updateWebResourceWithWebAppName(String appName, CGSWebResourceOnlineUpdateCallback callback) {
        CGWRPeresenter.getInstance().updateWebResourceWithWebAppName(appName, callback);
    }
}
