/*
 * Sends form-encoded parameters with Volley, parses the reply as a Gson JsonElement and reports
 * each call to a service-monitoring trace. Each constructor records a start time, copies the
 * shared request headers and sets a retry policy. getBody encodes the parameters, and
 * parseNetworkResponse logs the raw reply and sends a monitoring record, except for two tracking
 * URLs. Parse failures and network errors both go through sendFailureServiceMonitoring. setAuth
 * writes into the same headers map that getHeaders returns, so it must be called before the
 * request is dispatched.
 */
package com.caltanix.sdk.account.cgid.protocol.network.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.ParsingDataUtil;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request whose result type is the parsed JSON tree, delivered to the success listener.
 */
public class CGSWebJsonRequest extends Request<JsonElement> implements Proguard {
  private Response.Listener<JsonElement> listener;
  private Map<String, String> parameters;
  private Map<String, String> headers;
  /**
   * Stays 0 until a response arrives, so failure records for errors without a response report a
   * latency of 0.
   */
  private long netWorkTimeMs = 0;
  private static final String TAG = CGSWebJsonRequest.class.getSimpleName();
  /**
   * Set at construction rather than at dispatch, so the reported request time includes any wait
   * before sending.
   */
  private long requestStartTs = 0L;

  public CGSWebJsonRequest(String url, Map<String, String> params, Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
    super(Request.Method.POST, url, errorListener);
    requestStartTs = System.currentTimeMillis();
    listener = reponseListener;
    // The caller's map is kept by reference, not copied, so changes made after construction still
    // reach the body.
    if (params != null) {
      parameters = params;
    } else {
      parameters = new HashMap<>();
    }

    headers = new HashMap<>();
    HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
    if (requestHeader != null && requestHeader.size() > 0) {
      headers.putAll(requestHeader);
    }

    final int socketTimeout = 10000;
    // One retry with a backoff multiplier of 1.0. Volley adds timeout × multiplier per retry, so
    // the first attempt waits 10000 ms and the retry waits 20000 ms.
    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
    setRetryPolicy(policy);
  }

  /**
   * Same as the first constructor, but the caller chooses the initial socket timeout.
   */
  public CGSWebJsonRequest(String url, int timeoutMs, Map<String, String> params, Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
    super(Request.Method.POST, url, errorListener);
    requestStartTs = System.currentTimeMillis();
    listener = reponseListener;
    if (params != null) {
      parameters = params;
    } else {
      parameters = new HashMap<>();
    }

    headers = new HashMap<>();
    HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
    if (requestHeader != null && requestHeader.size() > 0) {
      headers.putAll(requestHeader);
    }

    RetryPolicy policy = new DefaultRetryPolicy(timeoutMs, 1, 1.0f);
    setRetryPolicy(policy);
  }

  /**
   * Lets the caller pick the HTTP method and uses a longer 20 s initial timeout.
   */
  public CGSWebJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    requestStartTs = System.currentTimeMillis();
    listener = reponseListener;
    if (params != null) {
      parameters = params;
    } else {
      parameters = new HashMap<>();
    }

    headers = new HashMap<>();
    HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
    if (requestHeader != null && requestHeader.size() > 0) {
      headers.putAll(requestHeader);
    }

    final int socketTimeout = 20000;
    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
    setRetryPolicy(policy);
  }

  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return parameters;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    StringBuilder encodedParams = new StringBuilder();
    try {
      // Builds key=value pairs joined by '&' in map iteration order, e.g. {a=1, b=x y} becomes
      // "a=1&b=x+y".
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        if (encodedParams.length() > 0) {
          encodedParams.append('&');
        }
        encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        encodedParams.append('=');
        encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
      LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", encodedParams.toString()));
      // URL-encoding leaves only ASCII characters, so the default charset yields the same bytes.
      return encodedParams.toString().getBytes();
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
    }
    return null;
  }

  @Override
  protected Response<JsonElement> parseNetworkResponse(NetworkResponse networkResponse) {
    try {
      netWorkTimeMs = networkResponse.networkTimeMs;
      // Uses the charset from the Content-Type header, or UTF-8 when none is given.
      String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
      String nullString = "null";
      // Requests to the tracking endpoints are only logged, not reported to monitoring
      if ("https://tracking-cn.example/ts".equals(this.getUrl()) || "https://tracking-devops.example/ts".equals(this.getUrl())) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(json)?json:nullString));
      } else {
        try {
          String serviceName = "";
          // If service_name is absent, the success path reports an empty name, while the failure
          // path reports "unknown".
          if (getParams().containsKey("service_name")) {
            serviceName = getParams().get("service_name");
          }
          JSONObject jsonParams = new JSONObject(getParams());
          LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(json)?json:nullString));
          // Only status 200 is marked "success" here. Other 2xx codes are marked "failure" even
          // though the body is still parsed and returned.
          CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
              .setServiceName(serviceName)
              .setHttpUrl(getUrl())
              .setHttpStatus(networkResponse.statusCode == 200 ? "success" : "failure")
              .setHttpLatency((int) netWorkTimeMs)
              .setRequestSize(jsonParams.toString().length())
              .setResponseSize(json.length())
              .setTargetUserId("")
              .setRequestId(DeviceUtils.createUuid())
              .setGameserverId("sdk")
              .setRequestTs(requestStartTs)
              .setReceivedTs(System.currentTimeMillis())
              .setResponseData("");
          int errorCode = ParsingDataUtil.getErrorCode(json, networkResponse.statusCode);
          // 1, 2xx and 304 count as success; anything else is recorded as an error code
          if (!((errorCode == 1 || errorCode >= 200) && (errorCode < 300 || errorCode == 304))) {
            builder.errorCode(errorCode);
          }
          // This record is sent before the body is parsed, so a malformed body produces this
          // record and also a failure record from the catch below.
          CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        } catch (AuthFailureError authFailureError) {
          authFailureError.printStackTrace();
        }
      }
      // A JSON syntax error or any earlier exception lands in the catch and becomes a ParseError
      // for the error listener.
      return Response.success(JsonParser.parseString(json), HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (Exception e) {
      e.printStackTrace();
      sendFailureServiceMonitoring(e);
      return Response.error(new ParseError(e));
    }
  }

  @Override
  protected void deliverResponse(JsonElement response) {
    // With no listener the parsed response is dropped without notice.
    if (this.listener != null) {
      this.listener.onResponse(response);
    }
  }

  @Override
  protected VolleyError parseNetworkError(VolleyError volleyError) {
    volleyError.printStackTrace();
    // Reports the failure first, then lets Volley's default handling return the error.
    sendFailureServiceMonitoring(volleyError);
    return super.parseNetworkError(volleyError);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers;
  }

  /**
   * Replaces any Authorization value copied from the shared request headers.
   */
  public void setAuth(String authInto) {
    headers.put("Authorization", authInto);
  }

  private void sendFailureServiceMonitoring(Exception e) {
    try {
      // The JSON form of the parameters is used only to measure the request size and look up
      // service_name.
      JSONObject params = new JSONObject(getParams());
      String serviceName = "unknown";
      if (params.has("service_name")) {
        serviceName = getParams().get("service_name");
      }
      CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
          .setServiceName(serviceName)
          .setHttpUrl(getUrl())
          .setHttpStatus("failure")
          .setHttpLatency((int) netWorkTimeMs)
          .setRequestSize(params.toString().length())
          .setResponseSize(0)
          .setTargetUserId("")
          .setRequestId(DeviceUtils.createUuid())
          .setGameserverId("sdk")
          .setRequestTs(requestStartTs)
          .setReceivedTs(System.currentTimeMillis())
          .setResponseData(String.format("parseNetworkError data:%s", e.getMessage()));
      // NoConnectionError is itself a VolleyError, so one that carries a response takes its HTTP
      // status. Only without a response does it get the connection-failure code. A ParseError
      // created in parseNetworkResponse has no response and so gets 0.
      if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
        builder.errorCode(((VolleyError) e).networkResponse.statusCode);
      } else if (e instanceof NoConnectionError) {
        builder.errorCode(CGError.FailedToConnectToAccountServer.getErrCode());
      } else {
        builder.errorCode(0);
      }
      CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
      LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s", serviceName, e.toString()));
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

}
