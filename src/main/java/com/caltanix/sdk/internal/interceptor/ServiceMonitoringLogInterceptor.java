/*
 * Sends a service monitoring record for each non-GET call that has a response body, and buffers
 * that body so the caller can still read it. intercept passes GET requests straight through. For
 * other requests it reads the response body into a string, hands the request, response and text to
 * serviceMonitoringLog, and returns a copy of the response whose body is rebuilt from that string.
 * serviceMonitoringLog builds a failure record for unsuccessful responses and a success record
 * otherwise, then sends it through CGRumProxy.
 */
package com.caltanix.sdk.internal.interceptor;

import android.text.TextUtils;

import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// 网络请求失败和非业务发送的网络请求上报
public class ServiceMonitoringLogInterceptor extends BaseInterceptor {
    private static final String TAG = "ServiceMonitoringLogInt";
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        if ("GET".equals(original.method())) { // GET请求直接放行，不做上报
            return chain.proceed(original);
        }
        Response response = null;
        response = chain.proceed(original);
        ResponseBody body = response.body();
        if (body != null){
            // string() consumes the body, so the response returned below carries a new body made
            // from respString with the same content type; returning the original response would
            // hand the caller an already-read body.
            String respString =  body.string();
            serviceMonitoringLog(original, response, respString);
            return response.newBuilder().body(ResponseBody.create(body.contentType(),respString)).build();
        }else{
            return chain.proceed(original);
        }
    }

    private void serviceMonitoringLog(Request original, Response response, String respString) throws IOException {
        String url = original.url().toString();
        LogUtil.terminal(LogUtil.LogType.d,null, TAG, "start serviceMonitoringLog url：" + url);
        //上报服务监控埋点
        String serviceName;
        // The service_name parameter of the request, looked up by the inherited getParamValue,
        // labels the record; null or empty text falls back to "unknown".
        if (TextUtils.isEmpty( getParamValue( "service_name",original))){
            serviceName = "unknown";
        } else {
            serviceName = getParamValue( "service_name",original);
        }
        if (!response.isSuccessful()) {   //catch失败 服务监控埋点
            // Latency is receivedResponseAtMillis minus sentRequestAtMillis, e.g. sent at 1000 and
            // received at 1250 gives 250 ms. Sizes come from contentLength, which is -1 when the
            // length is unknown. The response text goes into the record prefixed with
            // "parseNetworkError data:".
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setHttpUrl(url)
                    .setHttpStatus("failure")
                    .setHttpLatency((int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis()))
                    .setResponseSize(0)
                    .setRequestSize(original.body() == null ? 0 : (int)original.body().contentLength())
                    .setResponseSize(response.body() == null ? 0 : (int)response.body().contentLength())
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(response.sentRequestAtMillis())
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", respString));
            // For failures the raw HTTP status is used as the error code.
            builder.errorCode(response.code());
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        } else {
            // Successful calls to these two fixed endpoints produce no record here.
            if ("https://ts-a.example/ts".equals(url) ||
                    "https://ts-b.example/ts".equals(url)) {//ts接口不在此处上报
                return;
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setHttpUrl(url)
                    .setHttpStatus("success")
                    .setHttpLatency((int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis()))
                    .setRequestSize(original.body() == null ? 0 : (int)original.body().contentLength())
                    .setResponseSize(response.body() == null ? 0 : (int)response.body().contentLength())
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(response.sentRequestAtMillis())
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData("");
            // The code is derived from the response text and HTTP status by
            // StringUtils.getErrorCode, and only a result other than 1 is set on the record; the
            // success record carries no response text.
            int errorCodes = StringUtils.getErrorCode(respString, response.code());
            if (errorCodes != 1) {
                builder.errorCode(errorCodes);
            }
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        }
    }


}
