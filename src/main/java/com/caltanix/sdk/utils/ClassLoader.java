package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Loads a CN media channel's classes by name from the channel jar packed into the app.
 */
public class ClassLoader {
    private static final String LOG_TAG = "ClassLoader";
    private static final ClassLoader instance = new ClassLoader();

    private java.lang.ClassLoader commonLoader;

    public static ClassLoader getInstance() {
        return instance;
    }

    /**
     * Takes the app's class loader, which holds the channel jar; false when there is no app to load from.
     */
    public boolean loadCommonJar(Context context) {
        if (context == null) {
            return false;
        }
        commonLoader = context.getClassLoader();
        return true;
    }

    /**
     * A new instance of the named class, or null when the class is absent or not a {@code type}.
     */
    public <T> T loadClass(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className, true, commonLoader);
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("loadClass %s failed: %s", className, e));
            return null;
        }
    }
}
