/*
 * Resolves resource ids by type and name through one shared lookup in the host app's package; the
 * lookup returns 0 when no such resource exists.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Looks the SDK's resources up by name, as they are merged into the host app's package.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        // Resources.getIdentifier is a lookup by name and is slower than using a compiled id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static String getString(Context context, String name) {
        // An unknown name gives id 0 here, and getString then throws Resources.NotFoundException
        // instead of returning an empty string.
        return context.getString(getIdentifier(context, name, "string"));
    }
}
