/*
 * Loads the game's options file once and serves its keys as strings. The first getInstance opens
 * the asset through the active context, parses it whole and caches the result; every getter then
 * reads that same JSONObject by a fixed key. The instance is cached even when reading fails. So a
 * first call made before the active context is set, or with a missing or malformed file, leaves
 * every getter returning null for the rest of the process.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The game's options, read once from assets/cg_options.json: one JSON object whose keys are named by the getters.
 * The secrets in it are encrypted with the package name (see CGSdk); a missing key reads as null.
 */
public class CGOptions {
    private static final String LOG_TAG = "CGOptions";
    private static final String OPTIONS_FILE = "cg_options.json";

    private static CGOptions instance;

    private final JSONObject options;

    private CGOptions(JSONObject options) {
        this.options = options;
    }

    /**
     * synchronized so that concurrent first calls read and parse the file only once.
     */
    public static synchronized CGOptions getInstance() {
        if (instance == null) {
            instance = new CGOptions(readOptions());
        }
        return instance;
    }

    private static JSONObject readOptions() {
        try (InputStream is = ContextConstantUtils.getActiveContext().getAssets().open(OPTIONS_FILE)) {
            return new JSONObject(LibIOUtils.toString(is, "UTF-8"));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("can't read %s: %s", OPTIONS_FILE, e));
            // An empty object instead of null keeps the getters from throwing; each of them then
            // returns null.
            return new JSONObject();
        }
    }

    private String get(String key) {
        // optString gives null only for a missing key; a number or boolean comes back as its text,
        // e.g. true as "true".
        return options.optString(key, null);
    }

    public String getSecret_android_game() {
        return get("secret_android_game");
    }

    public String getSecret_android_sandbox() {
        return get("secret_android_sandbox");
    }

    public String getSecret_android_production() {
        return get("secret_android_production");
    }

    public String getPackageName() {
        return get("package_name");
    }

    public String getIsChina() {
        return get("is_china");
    }

    public String getIs_offline_games() {
        return get("is_offline_games");
    }

    public String getTgaSecretKey() {
        return get("tga_secret_key");
    }

    public String getCmpCodeId() {
        return get("cmp_code_id");
    }

    public String getBugly_id() {
        return get("bugly_id");
    }

    public String getWeb() {
        return get("web");
    }

    public String getIPInfo() {
        return get("ip_info");
    }

    public String getRum() {
        return get("rum");
    }

    public String getTga() {
        return get("tga");
    }

    public String getAdjust() {
        return get("adjust");
    }

    public String getHelpshift() {
        return get("helpshift");
    }

    public String getSmarthelp() {
        return get("smarthelp");
    }

    public String getMinorPrivacy() {
        return get("minor_privacy");
    }
}
