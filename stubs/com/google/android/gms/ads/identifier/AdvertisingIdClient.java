// Plain stand-in for Google Play services' AdvertisingIdClient (a device service, not rebuilt; the SDK loads it by
// reflection in CGBi and CGSdkUtilsWrapper.getGAID): the device's advertising id is one random UUID, made once, as
// Play services makes it; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info info = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
