// Plain stand-in for Adjust's AdjustOaid (an ad-attribution service, not rebuilt): whether the OAID may be read.
package com.adjust.sdk.oaid;

import android.content.Context;

public class AdjustOaid {
    private static boolean readOaid;

    public static void readOaid(Context context) {
        readOaid = true;
    }

    public static void doNotReadOaid() {
        readOaid = false;
    }

    public static boolean isReadingOaid() {
        return readOaid;
    }
}
