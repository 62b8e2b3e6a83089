/*
 * Gathers every gap into a list before reporting. Each problem is logged as a warning, then a
 * single summary with a pass flag goes to the verification tool.
 */
package com.caltanix.sdk.utils;

import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the game's remote config for gaps: every enabled module needs its own block,
 * and no parameter of a block may be left empty.
 */
public class CheckDDCommonJsonParamsUtil {
    private static final String TAG = "CheckDDCommonJsonParamsUtil";

    /**
     * @param check false skips the check (a verified version in production)
     */
    public static void checkDDCommonParams(JSONObject config, boolean check) {
        if (!check) {
            return;
        }
        List<String> problems = new ArrayList<>();
        JSONArray modules = config.optJSONArray("modules");
        // A missing "modules" key, or one that is not an array, is one problem, and no module is
        // checked.
        if (modules == null) {
            problems.add("no \"modules\" list");
        } else {
            for (int i = 0; i < modules.length(); i++) {
                String module = modules.optString(i);
                // The entry's text names the module's block; a block that is absent or is not an
                // object counts as missing.
                JSONObject moduleConfig = config.optJSONObject(module);
                if (moduleConfig == null) {
                    problems.add(String.format("module \"%s\" has no config", module));
                    continue;
                }
                // Only the block's top-level values are checked. For {"ads": {"key": "", "ids":
                // []}}, only "ads.key is empty" is reported.
                Iterator<String> keys = moduleConfig.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = moduleConfig.opt(key);
                    // Zero, false and empty arrays or objects are not treated as empty.
                    if (value == null || JSONObject.NULL.equals(value) || "".equals(value)) {
                        problems.add(String.format("%s.%s is empty", module, key));
                    }
                }
            }
        }
        for (String problem : problems) {
            LogUtil.terminal(LogUtil.LogType.w, null, TAG, "config check: " + problem);
        }
        // The flag is 1 with "config complete" when nothing was found. Otherwise it is 0 with the
        // list's text, e.g. [module "ads" has no config].
        VerificationUtils.FunctionSendToPc("config_check", problems.isEmpty() ? "config complete" : problems.toString(),
                problems.isEmpty() ? 1 : 0);
    }
}
