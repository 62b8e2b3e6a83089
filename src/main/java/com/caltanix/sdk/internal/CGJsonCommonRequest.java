/*
 * Sends a POST whose body is the parameter map serialized as one JSON object, and parses the reply
 * body into a JSONObject for the listener. Volley calls parseNetworkResponse on its worker thread,
 * which stores the network time in a field. deliverResponse later reads that field and adds it to
 * the parsed object under "network_time_ms" before handing it on. Server-error replies are only
 * logged: parseNetworkError tries to read the error body as JSON for the log, then returns the
 * error unchanged through the base class.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGJsonCommonRequest extends Request<JSONObject> implements Proguard {
    private Map<String, String> parameters;
    private Response.Listener<JSONObject> listener;
    /**
     * Stays 0 until parseNetworkResponse copies it from the response; deliverResponse adds it to
     * the result only when it is positive.
     */
    private long netWorkTimeMs = 0;

    public CGJsonCommonRequest(String url, Map<String, String> params,
                               Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = reponseListener;
        this.parameters = params;

        // One retry with multiplier 1.0, so the first attempt waits up to 10 s and the retry up to
        // 20 s, because Volley adds timeout × multiplier to the timeout on each retry.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole map becomes one JSON object, e.g. {uid=7} is sent as {"uid":"7"}, matching the
        // JSON content type declared in getBodyContentType.
        JSONObject jsonObject = new JSONObject(parameters);
        return jsonObject.toString().getBytes();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        // Only server errors that carry a response are logged; timeouts and connection failures go
        // straight to the base implementation.
        if (volleyError instanceof ServerError && response != null) {
            try {
                String res = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, "CGJsonCommonRequest", String.format(Locale.getDefault(),
                        "response.data:%s,response.headers:%s,response.code:%d",
                        response.data, response.headers, response.statusCode));
                // Parsed only so it can be pretty-printed with an indent of 4; a body that is not
                // JSON lands in the JSONException catch, and the error still passes through
                // unchanged.
                JSONObject jsonObject = new JSONObject(res);
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, "CGJsonCommonRequest", "parseNetworkError jsonObject:" + jsonObject.toString(4));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            String url = getUrl();
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, "CGJsonRequest", String.format(Locale.getDefault(), "report original url:%s", TextUtils.isEmpty(url) ? "null" : url));
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtil.terminal(LogUtil.LogType.m, LogUtil.NetLogType.rum, "CGJsonCommonRequest", String.format(Locale.getDefault(), "report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            if (netWorkTimeMs > 0) {
                // Changes the parsed object in place, so the listener sees the server's fields
                // plus this timing key.
                response.put("network_time_ms", netWorkTimeMs);
            }
            listener.onResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener is still called when adding the timing fails, so each successful
            // response reaches it exactly once.
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return String.format(Locale.getDefault(), "application/json; charset=%s", "utf-8");
    }
}
