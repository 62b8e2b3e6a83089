/*
 * parserJsonObject throws when the text is not JSON or not a JSON object. gsonHasAndisJsonObject
 * returns false for a null object, a missing key or a value that is not an object.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGSWebJsonUtils {

    public static JsonObject parserJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static boolean gsonHasAndisJsonObject(JsonObject jsonObject, String key) {
        return jsonObject != null && jsonObject.has(key) && jsonObject.get(key).isJsonObject();
    }
}
