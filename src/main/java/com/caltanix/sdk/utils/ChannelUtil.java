/*
 * Reads the package's distribution channel from the app's manifest meta-data, with a default when
 * none is set.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class ChannelUtil {
    /**
     * The app's meta-data entry that names the distribution channel of the package.
     */
    private static final String CHANNEL_META_KEY = "dd_sdk_channel";

    /**
     * The channel of this package, or "" when the package names none.
     */
    public static String getChannel(Context context) {
        return getChannel(context, "");
    }

    public static String getChannel(Context context, String defaultChannel) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // Bundle.get returns the raw value, so a numeric channel such as 1001 is stored as
                // a number and comes back as "1001" through toString.
                Object channel = metaData.get(CHANNEL_META_KEY);
                // An empty value counts as absent and falls back to the default.
                if (channel != null && !TextUtils.isEmpty(channel.toString())) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of its own package is only printed, and the default is returned.
            e.printStackTrace();
        }
        return defaultChannel;
    }
}
