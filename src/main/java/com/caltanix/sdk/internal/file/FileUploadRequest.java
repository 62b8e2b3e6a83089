/*
 * Volley request that posts a FileUploadEntity's multipart body and parses the reply as JSON. The
 * entity set with setmFileUploadEntity supplies both the content type and the body; without one,
 * Volley's defaults apply. The reply is decoded with the charset named in its headers and turned
 * into a JSONObject, which goes to the listener on delivery. Decode or JSON failures become a
 * ParseError.
 */
package com.caltanix.sdk.internal.file;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the files of a {@link FileUploadEntity} as multipart/form-data and answers the server's JSON.
 */
public class FileUploadRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    /**
     * getHeaders returns this map itself, so headers added with addHeader go out with the request.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Optional, and only read when Volley asks for the content type and body, so it has to be set
     * before the request is queued.
     */
    private FileUploadEntity mFileUploadEntity;

    public FileUploadRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, listener, errorListener);
    }

    public FileUploadRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void setmFileUploadEntity(FileUploadEntity fileUploadEntity) {
        this.mFileUploadEntity = fileUploadEntity;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return mFileUploadEntity != null ? mFileUploadEntity.getContentType() : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mFileUploadEntity == null) {
            return super.getBody();
        }
        try {
            return mFileUploadEntity.getBody();
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a failure reading the files is wrapped
            // in one and surfaces as a Volley error instead of an IOException.
            throw new AuthFailureError("Could not read the upload's files", e);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to Volley's default charset when the Content-Type header
            // names none.
            String result = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)));
            return Response.success(new JSONObject(result), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
