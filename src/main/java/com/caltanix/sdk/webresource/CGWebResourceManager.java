package com.caltanix.sdk.webresource;

import com.caltanix.sdk.CGError;

public class CGWebResourceManager {

    public interface CGSWebResourceOnlineUpdateCallback {
        /**
         * The outcome of an online update of the web app's resources: null error when the resources are up to date
         * (already the newest version, or the new version was downloaded and unpacked).
         */
        void OnWebResourceResult(String appName, CGError error);
    }
}
