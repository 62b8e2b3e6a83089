/*
 * Defines fixed lowercase string keys, such as device, game and SDK identifiers, a file name and a
 * method name, grouped in the nested Params class so every caller shares one spelling of each key.
 */
package com.caltanix.sdk.constants;

import com.caltanix.sdk.proguardkeep.Proguard;

public class ConstantsNetworkUtils implements Proguard {
    public static class Params {
        public static final String DEVICE_ID = "device_id";
        public static final String OS = "os";
        public static final String GAME_ID = "game_id";
        public static final String GAME_VERSION = "game_version";
        public static final String SDK_VERSION = "sdk_version";
        public static final String FPID = "fpid";
        public static final String FILENAME = "filename";
        public static final String METHOD = "method";
    }
}
