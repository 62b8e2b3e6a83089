/*
 * Lets Volley send its requests through OkHttp. For each request it derives a client with that
 * request's timeout, merges the headers, maps Volley's method code to an OkHttp method and body,
 * and converts the OkHttp response back into Volley's HttpResponse. The URL is first passed
 * through RuntimeConstantsUtils.routeUrl. The response body stream is left open for Volley to
 * read, unless the response cannot carry a body, in which case it is closed here.
 */
package com.caltanix.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that executes the requests with OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and dispatcher, so a per-request
        // timeout does not create new pools; one timeout value covers connect, read and write.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        // the request's own headers win over the additional (cache) headers, as in Volley's HurlStack
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(RuntimeConstantsUtils.routeUrl(request.getUrl()));
        String contentType = null;
        // builder.header replaces rather than appends, so each name is sent once; if
        // "Content-Type" appears under two spellings, which one wins depends on HashMap order.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
            if (HEADER_CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                contentType = header.getValue();
            }
        }
        setMethodAndBody(builder, request, contentType);

        // execute() runs synchronously on the calling thread and throws IOException on connection
        // failure, which propagates to Volley.
        Response response = requestClient.newCall(builder.build()).execute();
        int statusCode = response.code();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        ResponseBody body = response.body();
        // No body for HEAD, 1xx, 204 or 304, or when OkHttp gives none: the response is closed
        // here and only the status and headers are returned.
        if (body == null || !hasResponseBody(request.getMethod(), statusCode)) {
            response.close();
            return new HttpResponse(statusCode, responseHeaders);
        }
        // contentLength is -1 when the length is unknown; the stream stays open for Volley to
        // read.
        return new HttpResponse(statusCode, responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request, String contentType)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy method code sends a POST only when getPostBody is non-null; otherwise the
            // builder keeps its default GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(postBody, mediaType(contentType, request.getPostBodyContentType())));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            // POST, PUT and PATCH always get a body, empty when the request has none, because
            // OkHttp rejects these methods without one.
            case Request.Method.POST:
                builder.post(createBody(request, contentType));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request, contentType));
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request, contentType));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            default:
                // Any other method code fails the request before anything is sent.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static RequestBody createBody(Request<?> request, String contentType) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        return RequestBody.create(body, mediaType(contentType, request.getBodyContentType()));
    }

    private static MediaType mediaType(String headerContentType, String bodyContentType) {
        // A Content-Type header, when set, overrides the request's own body content type;
        // MediaType.parse returns null for an unparsable value, which leaves the body without a
        // media type.
        return MediaType.parse(headerContentType != null ? headerContentType : bodyContentType);
    }

    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Request.Method.HEAD
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != 204
                && responseCode != 304;
    }
}
