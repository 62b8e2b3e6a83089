/*
 * Volley request that sends a string body as UTF-8 plain text and delivers the response body,
 * decoded with the charset from the response headers, to the given listener. It defaults to POST
 * and allows a single attempt with a 10 second timeout.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * sends a text body (POST unless another method is given) and answers the response body as a String.
 * Used for the data reports, so it reports nothing to RUM itself, and it does not retry: the senders do.
 */
public class CGStringRequest extends Request<String> implements Proguard {
    private final String body;
    private final Response.Listener<String> listener;

    public CGStringRequest(String url, String body,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, listener, errorListener);
    }

    public CGStringRequest(int method, String url, String body,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
        // DefaultRetryPolicy with a 10 s timeout, 0 retries and backoff 1.0: a failed or timed-out
        // attempt goes straight to the error listener.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null or empty body returns null, so no body bytes are written; otherwise the text is
        // encoded as UTF-8, matching the declared content type.
        return body == null || body.isEmpty() ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header, UTF-8 when none is given; an unknown
            // charset name falls back to UTF-8 instead of failing the request.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, StandardCharsets.UTF_8);
        }
        // Cache headers are parsed so Volley can cache the response according to the server's
        // headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
