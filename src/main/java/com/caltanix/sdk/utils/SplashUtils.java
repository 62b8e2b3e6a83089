package com.caltanix.sdk.utils;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;

public class SplashUtils {
    private static final String LOTTIE_HELP_CLASS = "com.caltanix.lottie.LottieHelp";

    /**
     * Shows, on the current activity, the lottie splash that the optional lottie module cached
     * (ConfigUtils hands it the url through cacheLottieSplash); nothing happens when the module is not in the app.
     */
    public static void tryFlash() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            ReflectionUtils.invokeInstanceMethod(LOTTIE_HELP_CLASS, "showLottieSplash", new Class[]{Activity.class}, new Object[]{activity});
        }
    }
}
