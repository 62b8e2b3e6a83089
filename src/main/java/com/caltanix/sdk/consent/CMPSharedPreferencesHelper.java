/*
 * Saves and reads string values in one private SharedPreferences file, "ddsdk.cmp"; the two public
 * keys name the config entry and the status entry.
 */
package com.caltanix.sdk.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class CMPSharedPreferencesHelper {
    private static final String PREF_NAME = "ddsdk.cmp";

    public static final String CG_CMP_CONFIG_KEY = "ddsdk.cmp.config";
    public static final String CG_CMP_COMO_KEY = "ddsdk.cmp.como";

    /**
     * A null context makes this a no-op. apply() writes to disk in the background, but the new
     * value is visible to getData in the same process right away.
     */
    public static void saveData(Context context, String key, String jsonData) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, jsonData);
        editor.apply();
    }

    public static String getData(Context context, String key) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never saved or when the context is null.
        return sharedPreferences.getString(key, null);
    }

}
