/*
 * A Gson serializer that writes a CGSWebError as {"code":…,"desc":…} with its current desc. It
 * takes effect only in a Gson built with it registered for CGSWebError.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CGSWebErrorSerializer implements JsonSerializer<CGSWebError> {

    @Override
    public JsonElement serialize(CGSWebError src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("desc", src.getDesc());
        return jsonObject;
    }
}
