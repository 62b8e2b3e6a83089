/*
 * OkHttp interceptor base that lets subclasses read a request parameter wherever the caller sent
 * it. The URL query is checked first, then the body. A body starting with "{" is read as a JSON
 * object, and any other body as form-encoded pairs.
 */
package com.caltanix.sdk.internal.interceptor;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseInterceptor implements Interceptor {

    /**
     * The request body as text ("" when there is none).
     */
    protected String getRequestParams(Request request) throws IOException {
        RequestBody body = request.body();
        if (body == null) {
            return "";
        }
        Buffer buffer = new Buffer();
        // The body is written into a local buffer so its text can be read; it is decoded as UTF-8
        // whatever its content type.
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * The value of a request parameter, from the url query or from a JSON or form-encoded body; null when absent.
     */
    protected String getParamValue(String key, Request request) throws IOException {
        String value = request.url().queryParameter(key);
        if (value != null) {
            return value;
        }
        String params = getRequestParams(request);
        if (params.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(params);
                // A present key gives its value as a string and an absent key gives null; invalid
                // JSON also gives null instead of falling through to form parsing.
                return json.has(key) ? json.optString(key) : null;
            } catch (JSONException e) {
                return null;
            }
        }
        for (String pair : params.split("&")) {
            int index = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped; names and values are
            // URL-decoded, so for "a=1&b%20c=2" the key "b c" gives "2".
            if (index > 0 && key.equals(URLDecoder.decode(pair.substring(0, index), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            }
        }
        return null;
    }
}
