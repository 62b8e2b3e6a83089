/*
 * Sends Volley requests whose parameters go out as a URL-encoded form body and whose JSON replies
 * are parsed for a listener, reporting each outcome to CGRumProxy's service monitoring. All three
 * constructors add the game version, a fixed "domain" value and the SDK version to any non-null
 * params, and copy the shared request headers. They differ only in HTTP method and timeout.
 * parseNetworkResponse decodes the body and builds a monitoring entry, except for the two
 * endpoints named in its check, then parses the JSON. Parse failures and network errors both go
 * through sendFailureServiceMonitoring. The network time stored during parsing is added to the
 * object deliverResponse passes on.
 */
package com.caltanix.sdk.internal;

import android.net.Uri;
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
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CGJsonRequest extends Request<JSONObject> implements Proguard {
    /**
     * Key under which deliverResponse adds the network time, in milliseconds, to the object the
     * listener gets.
     */
    public static final String  NETWORK_TIME_MS  = "network_time_ms";
    /**
     * Null when the constructor was given null params; getBody then sends an empty body, and
     * monitoring falls back to an empty JSON object.
     */
    private          Map<String, String>                 parameters;
    /**
     * Built in each constructor from the shared request headers; setAuth writes into it and
     * getHeaders returns it as is.
     */
    private          Map<String, String>                 headers;
    private          Response.Listener<JSONObject>       listener;
    /**
     * Set from the response in parseNetworkResponse; still 0 if a call fails before a response is
     * parsed, so failure reports show 0 latency then.
     */
    private          long                                netWorkTimeMs           = 0;
    /**
     * Taken at construction rather than at send time, so the span to the received timestamp
     * includes queue wait.
     */
    private          long                                requestStartTs = 0;
    /**
     * Optional; when set, its module and sub-module names are copied into every monitoring entry
     * this request sends.
     */
    private NetworkExtendedParameters networkExtendedParameters;

    public CGJsonRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        // Without params, nothing is added and parameters stays null.
        if(params!=null){
            String gameVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            // An empty version name, or one that LibStringUtil.isMoreDigitVersion rejects, is sent
            // as "0.0.1".
            gameVersion = TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion)?"0.0.1":gameVersion;
            // These puts change the caller's map in place, so the caller sees the added keys too.
            params.put("game_version", gameVersion);

            params.put("domain", "funsdk");
            String sdkVersion = ContextConstantUtils.getSdkVersion();
            params.put("sdk_version", sdkVersion);

            this.parameters = params;
        }
        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if(requestHeader!=null && requestHeader.size() > 0){
            // Copied into this request's own HashMap, so setAuth on one request does not change
            // the shared headers.
            headers.putAll(requestHeader);
        }
        // This constructor takes any HTTP method; one retry at multiplier 1.0 means up to 20 s,
        // then 40 s on the retry.
        setRetryPolicy(new DefaultRetryPolicy(20*1000, 1, 1.0f));
    }

    public CGJsonRequest(String url, int timeoutMS, Map<String, String> params,
                       Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        if(params!=null){
            String gameVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            gameVersion = TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion)?"0.0.1":gameVersion;
            params.put("game_version", gameVersion);

            params.put("domain", "funsdk");
            String sdkVersion = ContextConstantUtils.getSdkVersion();
            params.put("sdk_version", sdkVersion);

            this.parameters = params;
        }
        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if(requestHeader!=null && requestHeader.size() > 0){
            headers.putAll(requestHeader);
        }
        // The first attempt uses the caller's timeout and the retry doubles it, e.g. 5000 ms then
        // 10000 ms.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMS, 1, 1.0f));
    }

    public CGJsonRequest(String url, Map<String, String> params,
                         Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        if(params!=null){
            String gameVersion = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            gameVersion = TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion)?"0.0.1":gameVersion;
            params.put("game_version", gameVersion);

            params.put("domain", "funsdk");
            String sdkVersion = ContextConstantUtils.getSdkVersion();
            params.put("sdk_version", sdkVersion);

            this.parameters = params;
        }
        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if(requestHeader!=null && requestHeader.size() > 0){
            headers.putAll(requestHeader);
        }
        // 10 s for the first attempt and 20 s for the retry.
        setRetryPolicy(new DefaultRetryPolicy(10*1000, 1, 1.0f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    /**
     * Builds the form body by hand in the map's iteration order; e.g. {a="1 2", b="x&y"} becomes
     * "a=1+2&b=x%26y", which fits Volley's default form content type.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {

        StringBuilder postBodyBuilder = new StringBuilder();
        try{
            // A null map is treated as empty, giving an empty body rather than null.
            for (Map.Entry<String, String> entry2 : (parameters != null ? parameters : new HashMap<String, String>()).entrySet()) {
                // The separator goes only between pairs, so the body never starts with '&'.
                if (postBodyBuilder.length() > 0) {
                    postBodyBuilder.append('&');
                }
                postBodyBuilder.append(URLEncoder.encode(entry2.getKey(), "UTF-8"));

                postBodyBuilder.append('=');

                postBodyBuilder.append(URLEncoder.encode(entry2.getValue(), "UTF-8"));

            }

            // Logs the full encoded body, with every parameter value, at debug level.
            LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report getBody:%s", postBodyBuilder.toString()));
            // After URL encoding the text is ASCII, so the bytes are the same whatever the default
            // charset is.
            return postBodyBuilder.toString().getBytes();

        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            // With a null body Volley writes nothing for this request.
            return null;
        }
    }

    public void setNetworkExtendedParameters(NetworkExtendedParameters networkExtendedParameters) {
        this.networkExtendedParameters = networkExtendedParameters;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // Without a charset in the headers, Volley's parser assumes ISO-8859-1.
            String result = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // requests to the ts endpoints are only logged, not reported to monitoring
            if(!"https://ts.campfiregames.cn/ts".equals(getUrl()) && !"https://devops-ts.caltanix.com/ts".equals(getUrl())){
                try {
                    // Request and response sizes below are character counts of the params' JSON
                    // text and of the decoded body, not bytes; the HTTP status reads "success"
                    // only for 200 or 304.
                    JSONObject requestJson = new JSONObject(getParams() != null ? getParams() : new HashMap<String, String>());
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(getServiceName())
                            .setRequestStatusCode(response.statusCode)
                            .setHttpUrl(getUrl())
                            .setHttpStatus(response.statusCode == HttpsURLConnection.HTTP_OK || response.statusCode == HttpsURLConnection.HTTP_NOT_MODIFIED
                                    ? "success" : "failure")
                            .setHttpLatency((int) netWorkTimeMs)
                            .setRequestSize(requestJson.toString().length())
                            .setResponseSize(result.length())
                            .setTargetUserId("")
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData("");
                    if (networkExtendedParameters != null) {
                        builder.setModule(networkExtendedParameters.moduleName).setSubModule(networkExtendedParameters.subModuleName);
                    }
                    // The test below treats a code of 1, any code from 200 to 299, and 304 as
                    // success; any other code, e.g. 500 or 0, is stored as the entry's error code.
                    int errorCode = ParsingDataUtil.getErrorCode(result, response.statusCode);
                    if ((errorCode == 1 || errorCode >= 200) && !(errorCode >= 300 && errorCode != 304)) {
                        //success
                    } else {
                        builder.errorCode(errorCode);
                    }
                    // Sent before the JSON parse below, so an invalid body produces this entry and
                    // then a failure entry from the catch.
                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }

            } else{
                LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("report original data:%s", TextUtils.isEmpty(result) ? "null" : result));
            }

            // On success Volley passes this object to deliverResponse on its delivery thread,
            // together with cache headers taken from the response.
            return Response.success(new JSONObject(result),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            // These exceptions are not VolleyErrors, so the report carries status code 0 before
            // Volley turns the ParseError into an error callback.
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Uses the "service_name" parameter if present; otherwise the URL path minus its first slash,
     * e.g. "/pay/order" gives "pay/order". With null params and no path it returns "", and with
     * params lacking the key and no path it returns null.
     */
    private String getServiceName() throws AuthFailureError {
        String serviceName = getParams()!=null?getParams().get("service_name"):"";
        if (TextUtils.isEmpty(serviceName)) {
            Uri uri = Uri.parse(getUrl());
            if (!TextUtils.isEmpty(uri.getPath())) {
                serviceName = uri.getPath().replaceFirst("/", "");
            }
        }
        return serviceName;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            if (netWorkTimeMs > 0) {
                // Changes the parsed object in place, so the listener sees this timing key next to
                // the server's own fields.
                response.put(NETWORK_TIME_MS, netWorkTimeMs);
            }
            listener.onResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener is still called when adding the timing fails, so each parsed response
            // reaches it once.
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        // Reported before the base class hands the error back unchanged for delivery to the error
        // listener.
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    public void setAuth(String auth){
        // Replaces any Authorization value copied from the shared request headers.
        headers.put("Authorization", auth);
    }

    private void sendFailureServiceMonitoring(Exception e) {
        try {
            JSONObject requestJson = new JSONObject(getParams());

            int statusCode = 0;
            // The status comes from the error's response when there is one. A NoConnectionError
            // without a response uses the CGError connection code, and anything else gets 0. The
            // same value doubles as the entry's error code.
            if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
                statusCode = ((VolleyError) e).networkResponse.statusCode;
            } else if (e instanceof NoConnectionError) {
                statusCode = CGError.FailedToConnectToAccountServer.getErrCode();
            }

            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(getServiceName())
                    .setRequestStatusCode(statusCode )
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(requestJson.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", e.toString()))
                    .errorCode(statusCode);
            if (networkExtendedParameters != null) {
                builder.setModule(networkExtendedParameters.moduleName).setSubModule(networkExtendedParameters.subModuleName);
            }
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
