/*
 * Keeps string key-value pairs for a web page in SharedPreferences, in one file for each current
 * functional module of CGSWebView. Save and remove commit synchronously and throw when the commit
 * fails. Get without keys returns every stored pair as text. All three parse param as a JSON
 * object through CGSWebJsonUtils.
 */
package com.caltanix.sdk.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDataStorageProtocol;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Key-value pairs that the page stores, one preferences file per functional module.
 * save: {"key":"value",...}; get and remove: {"keys":["key",...]} (get without keys answers all pairs).
 */
public class CGSWebViewBridgeDataStorageProtocolImpl implements CGSWebViewBridgeDataStorageProtocol {

    private static final String PREFS_NAME = "CGSWebStorage_";

    private SharedPreferences getPreferences(Context context) {
        // The file name follows CGSWebView.functionalModule at call time, so pairs saved under one
        // module are not seen under another.
        return context.getSharedPreferences(PREFS_NAME + CGSWebView.functionalModule, Context.MODE_PRIVATE);
    }

    @Override
    public void saveKeyValuePairs(Context context, String param) throws Exception {
        JsonObject pairs = CGSWebJsonUtils.parserJsonObject(param);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (Map.Entry<String, JsonElement> entry : pairs.entrySet()) {
            JsonElement value = entry.getValue();
            // Every value is stored as a string: primitives keep their text (true becomes "true"),
            // while objects, arrays and null are stored as their JSON, e.g. {"a":1}.
            editor.putString(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        // commit writes synchronously and reports success, so a failed write becomes an exception
        // for the caller.
        if (!editor.commit()) {
            throw new Exception("commit failed");
        }
    }

    @Override
    public JsonObject getKeyValuePairs(Context context, String param) throws Exception {
        SharedPreferences preferences = getPreferences(context);
        JsonObject result = new JsonObject();
        JsonArray keys = getKeys(param);
        if (keys == null) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // String.valueOf renders any stored type as text.
                result.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return result;
        }
        for (JsonElement key : keys) {
            String name = key.getAsString();
            // Keys that are not stored are left out of the result instead of being returned empty.
            if (preferences.contains(name)) {
                result.addProperty(name, preferences.getString(name, ""));
            }
        }
        return result;
    }

    @Override
    public void removeKeyValuePairs(Context context, String param) throws Exception {
        JsonArray keys = getKeys(param);
        // Unlike get, remove needs a keys array. An empty array removes nothing but still commits.
        if (keys == null) {
            throw new Exception("keys missing");
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (JsonElement key : keys) {
            editor.remove(key.getAsString());
        }
        if (!editor.commit()) {
            throw new Exception("commit failed");
        }
    }

    private JsonArray getKeys(String param) {
        // A blank param gives null without any parsing; so does a "keys" member that is missing or
        // is not an array.
        if (param == null || param.trim().isEmpty()) {
            return null;
        }
        JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(param);
        return jsonObject.has("keys") && jsonObject.get("keys").isJsonArray() ? jsonObject.getAsJsonArray("keys") : null;
    }
}
