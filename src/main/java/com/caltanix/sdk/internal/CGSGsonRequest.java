/*
 * Sends a form-encoded Volley request, parses the reply body into a Gson JsonElement and records a
 * service-monitoring entry for each outcome. Each constructor stamps the start time, keeps the
 * caller's parameters and copies the shared request headers, and the three differ only in HTTP
 * method and timeout. When the request is sent, Volley reads getHeaders and getBody.
 * parseNetworkResponse stores the network time, logs a success or failure record through
 * CGRumProxy unless the URL is one of the two reporting endpoints, then parses the JSON. Network
 * errors and parse exceptions both go through sendFailureServiceMonitoring before Volley reports
 * them to the error listener.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CGSGsonRequest extends Request<JsonElement> implements Proguard {

    private static final String TAG = CGSGsonRequest.class.getSimpleName();
    /**
     * May be null, in which case deliverResponse drops a successful result.
     */
    private Response.Listener<JsonElement> listener;
    /**
     * Stored as given, not copied, so later changes the caller makes to this map show up in both
     * the body and the monitoring record.
     */
    private Map<String, String> parameters;
    /**
     * Per-request map that starts with the shared headers and may gain an Authorization entry
     * through setAuth.
     */
    private Map<String, String> headers;
    /**
     * Set only when a response arrives, so a failure record for a request that never got a
     * response reports a latency of 0.
     */
    private long netWorkTimeMs = 0;
    /**
     * Taken at construction rather than at send time, so the gap to receivedTs in the monitoring
     * record also covers any time spent waiting in the queue.
     */
    private long requestStartTs = 0;

    public CGSGsonRequest(int method, String url, Map<String, String> params,
                          Response.Listener<JsonElement> gsonListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = gsonListener;

        // A null argument becomes an empty map, so getBody and getParams never have to deal with
        // null.
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<>();
        }

        headers = new HashMap<>();

        // The entries are copied into this request's own map, so a later setAuth call never writes
        // into the shared header map.
        HashMap<String, String> hashMap = ContextConstantUtils.getRequestHeader();
        if ((hashMap != null) && (hashMap.size() > 0)) {
            headers.putAll(hashMap);
        }

        // A 20000 ms timeout with one retry; Volley's DefaultRetryPolicy adds timeout × multiplier
        // before retrying, so the second attempt waits 40000 ms.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(20000, 1, 1.0f);
        setRetryPolicy(defaultRetryPolicy);
    }

    public CGSGsonRequest(String url, int timeout, Map<String, String> params,
                          Response.Listener<JsonElement> gsonListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = gsonListener;

        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<>();
        }

        headers = new HashMap<>();

        HashMap<String, String> hashMap = ContextConstantUtils.getRequestHeader();
        if ((hashMap != null) && (hashMap.size() > 0)) {
            headers.putAll(hashMap);
        }

        // The caller's timeout is in milliseconds, with one retry at double that value.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(timeout, 1, 1.0f);
        setRetryPolicy(defaultRetryPolicy);
    }

    public CGSGsonRequest(String url, Map<String, String> params,
                          Response.Listener<JsonElement> gsonListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = gsonListener;

        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<>();
        }

        headers = new HashMap<>();

        HashMap<String, String> hashMap = ContextConstantUtils.getRequestHeader();
        if ((hashMap != null) && (hashMap.size() > 0)) {
            headers.putAll(hashMap);
        }

        // A 10000 ms first attempt, then a single retry at 20000 ms.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
        setRetryPolicy(defaultRetryPolicy);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // This map feeds both getBody and the request-size and service_name fields of the
        // monitoring record.
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Builds an application/x-www-form-urlencoded body. For example, {a="b c", x="1"} becomes
        // "a=b+c&x=1", with pairs in map iteration order, and an empty map gives a zero-length
        // body. Each key and value goes through URLEncoder.encode, so none may be null.
        StringBuilder urlString = new StringBuilder();
        try {
            Iterator localIterator = parameters.entrySet().iterator();
            while (localIterator.hasNext()) {
                Map.Entry<String, String> param = (Map.Entry<String, String>) localIterator
                        .next();
                // The '&' goes only before the second and later pairs, so the body has no leading
                // or trailing separator.
                if (urlString.length() > 0) {
                    urlString.append('&');
                }
                urlString.append(URLEncoder.encode(param.getKey(),
                        "UTF-8"));
                urlString.append('=');
                urlString.append(URLEncoder.encode(param.getValue(),
                        "UTF-8"));
            }

            // The full encoded body is written to the debug log, parameter values included.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", urlString.toString()));

            return urlString.toString().getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        String result = "";
        try {
            netWorkTimeMs = response.networkTimeMs;
            // The body is decoded with the charset from the Content-Type header, falling back to
            // UTF-8 when none is given.
            result = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            // Requests to the reporting endpoints are not monitored themselves
            if (!"https://ts.report-cn.example/ts".equals(getUrl()) && !"https://devops-ts.report.example/ts".equals(getUrl())) {
                try {
                    String serviceName = "";
                    // Without a service_name parameter, a success record carries an empty service
                    // name; failure records use "unknown" instead.
                    if (getParams().containsKey("service_name")) {
                        serviceName = getParams().get("service_name");
                    }

                    // Request size is the length of this JSON rendering of the parameters, not of
                    // the encoded body: {service_name=x} gives {"service_name":"x"}, which is 20
                    // characters.
                    JSONObject obj = new JSONObject(getParams());

                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", TextUtils.isEmpty(result) ? "null" : result));

                    // Only HTTP 200 counts as "success". Any other status that reaches this point,
                    // such as 204 or 304, is labelled "failure".
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)
                            .setHttpUrl(getUrl())
                            .setHttpStatus(response.statusCode == 200 ? "success" : "failure")
                            .setHttpLatency((int) (netWorkTimeMs))
                            .setRequestSize(obj.toString().length())
                            .setResponseSize(result.length())
                            .setTargetUserId("")
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData("");
                    // The code comes from the body's JSON envelope and falls back to the HTTP
                    // status when the body has no usable code or is not JSON.
                    int code = ParsingDataUtil.getErrorCode(result, response.statusCode);
                    // An error code is attached only for codes that are neither 1, nor 2xx, nor
                    // 304. A body of {"status":0,"error":1003} attaches 1003. A non-JSON body with
                    // HTTP 200 resolves to 200 and attaches nothing.
                    if ((code != 1) && (code < 200 || code >= 300) && (code != 304)) {
                        builder.errorCode(code);
                    }

                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", TextUtils.isEmpty(result) ? "null" : result));

            }

            // JsonParser throws on malformed text. The catch below turns that into a ParseError,
            // so the error listener runs instead of the success listener.
            return Response.success(JsonParser.parseString(result), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonElement response) {
        // Only responses that parsed successfully reach this method.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Volley calls this for transport-level failures before the error listener runs. The
        // failure is recorded, then the error is passed on unchanged.
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        // The live map is returned, so setAuth has to be called before Volley reads the headers at
        // send time.
        return headers;
    }

    public void setAuth(String auth) {
        // Replaces any Authorization value copied from the shared headers.
        headers.put("Authorization", auth);
    }

    /**
     * Builds a failure record with zero response size and the exception message as response data.
     * All of its own exceptions are swallowed, so monitoring never changes what Volley delivers.
     */
    private void sendFailureServiceMonitoring(Exception volleyError) {
        try {
            JSONObject obj = new JSONObject(getParams());
            String serviceName = "unknown";
            if (obj.has("service_name")) {
                serviceName = getParams().get("service_name");
            }

            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) (netWorkTimeMs))
                    .setRequestSize(obj.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", volleyError.getMessage()));
            int errCode = 0;
            // An HTTP status is used whenever the error carries a response. A NoConnectionError
            // without one maps to the account-server connection error code. Anything else, such as
            // a ParseError wrapping a Gson exception, records 0.
            if (volleyError instanceof VolleyError && ((VolleyError) volleyError).networkResponse != null) {
                errCode = ((VolleyError) volleyError).networkResponse.statusCode;
            } else if (volleyError instanceof NoConnectionError) {
                errCode = CGError.FailedToConnectToAccountServer.getErrCode();
            }

            builder.errorCode(errCode);

            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s", serviceName, volleyError.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
