/*
 * getMapFromJsonObject flattens one level of a JsonObject into strings: JSON null becomes "",
 * primitives become their text, and objects or arrays become JSON text. A null argument gives an
 * empty map. sortHashMap copies a map into a TreeMap ordered by key, and a null map gives an empty
 * one. For example, {"b":1,"a":{"x":true}} becomes {a={"x":true}, b=1}.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CGSWebviewUtils {

    public static Map<String, String> getMapFromJsonObject(JsonObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                map.put(entry.getKey(), "");
            } else if (value.isJsonPrimitive()) {
                map.put(entry.getKey(), value.getAsString());
            } else {
                map.put(entry.getKey(), value.toString());
            }
        }
        return map;
    }

    public static Map<String, String> sortHashMap(Map<String, String> map) {
        if (map == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(map);
    }
}
