/*
 * Turns request beans into asynchronous network work. JSON API calls and image uploads go onto the
 * request queue through NetworkUtils.add, and file downloads go through FileDownLoad. Outcomes are
 * delivered only through bean.callback. A success returns the response element, a {"filePath"}
 * object or a {"serverPath"} object. A failure returns either CGError JSON or plain text. A null
 * bean makes every method return without calling back.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.cgid.protocol.network.internal.CGSWebJsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************
 * WebView 用于 CGID 模块内部网络请求
 ******************************************/
public class CGSWebViewBridgeRequest {
    private static final String LOG_TAG = "CGSWebViewBridgeRequest";

    public void apiRequestJson(CGSWebViewRequestBean bean){
        if (bean == null) {
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", bean.url, bean.parameters));

        // Captured for the listener log lines, which run after this method has returned.
        final String finalUrl = bean.url;
        // Only the exact, case-sensitive string "GET" selects GET. For example, "get", "PUT" or
        // null all send POST.
        int method = Request.Method.POST;
        if("GET".equals(bean.method)) {
            method = Request.Method.GET;
        }

        // The map is sorted before the request is built and before signing, so the signature below
        // is computed over the same ordered map that is sent.
        bean.parameters = CGSWebviewUtils.sortHashMap(bean.parameters);

        CGSWebJsonRequest cgsWebJsonRequest = new CGSWebJsonRequest(method, bean.url, bean.parameters, new Response.Listener<JsonElement>() {
            @Override
            public void onResponse(JsonElement response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("apiRequestString URL: %s  \n Request success：%s", finalUrl, response.toString()));
                if(bean.callback != null){
                    bean.callback.success(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request fail：%s", finalUrl, e.toString()));
                if(bean.callback != null){
                    // Every transport error, such as a timeout or a connection error, is reported
                    // as FailedToConnectToAccountServer, with the Volley error text attached as
                    // extra.
                    CGError error = CGError.FailedToConnectToAccountServer;
                    error.setExtra(e.toString());
                    bean.callback.fail(error.toJsonString());
                }
            }
        });

        if(bean.sign){
            // The signature is computed only from the sorted parameters; headers and URL do not
            // enter it.
            cgsWebJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(bean.parameters));
        }

        // The bean timeout is in seconds, so 20 becomes an initial timeout of 20000 ms, with one
        // retry scaled by Volley's default backoff multiplier.
        cgsWebJsonRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (!bean.header.isEmpty()) {
            for (Map.Entry<String, String> item : bean.header.entrySet()) {
                String key = item.getKey();
                String val = item.getValue();
                // Each header is put into the map that getHeaders returns. A failing entry is
                // printed and skipped, and the loop continues with the remaining headers.
                try {
                    cgsWebJsonRequest.getHeaders().put(key, val);
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            }
        }

        NetworkUtils.add(cgsWebJsonRequest);
    }

    /**
     * The URL, directory, file name, method, timeout in milliseconds, headers and parametersStr go
     * to FileDownLoad. On success the page gets {"filePath": path}. On failure it gets the plain
     * text "download file fail" rather than CGError JSON.
     */
    public void downloadResourceHtml(String path, String fileName, CGSWebViewRequestBean bean) {
        if (bean == null) {
            return;
        }

        FileDownLoad fileDownLoad = new FileDownLoad(bean.url, path, fileName, bean.method,
                bean.timeout * 1000, bean.header, bean.parametersStr, new FileDownLoad.Callback() {
            @Override
            public void success(String filePath) {
                LogUtil.terminal(new CGNormalReportLog.Builder(
                        CGNormalReportLog.ACCOUNT_MODULE,
                        LOG_TAG
                        )
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("download file success:" + filePath)
                        .build()
                );

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("filePath", filePath);
                bean.callback.success(jsonObject);
            }

            @Override
            public void fail() {
                LogUtil.terminal(new CGNormalReportLog.Builder(
                        CGNormalReportLog.ACCOUNT_MODULE,
                        LOG_TAG
                        )
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("download file fail")
                        .build()
                );

                bean.callback.fail("download file fail");
            }
        });
        // The download starts here; neither callback has run yet when this method returns.
        fileDownLoad.start();
    }

    /**
     * Sends one file as multipart under the image type. The server's "status" decides the result:
     * 1 returns "data" as serverPath, 9 maps to IpStateLocked, and any other value goes through
     * CGError.fromCode. A reply without "status", or a status of 1 without "data", throws
     * JSONException and is reported as FacebookException.
     */
    public void uploadImage(String filePath, final CGSWebViewRequestBean bean){
        if(bean == null) {
            return;
        }

        int method = Request.Method.POST;
        if("GET".equals(bean.method)) {
            method = Request.Method.GET;
        }

        File file = new File(filePath);

        // The literal "null" is logged because this request sends no parameter map, only the file
        // and headers.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("uploadImage Request URL: %s \n Request parameters: %s", bean.url, "null"));

        FileUploadRequest fileUploadRequest = new FileUploadRequest(method, bean.url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + jsonObject.toString());
                        String serverPath = jsonObject.getString("data");

                        JsonObject result = new JsonObject();
                        result.addProperty("serverPath", serverPath);

                        bean.callback.success(result);

                    } else if (status == 9) {
                        bean.callback.fail(CGError.IpStateLocked.toJsonString());

                    } else {
                        bean.callback.fail(CGError.fromCode(status).toJsonString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    CGError error = CGError.FacebookException;
                    error.setExtra(e.getLocalizedMessage());
                    bean.callback.fail(error.toJsonString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                CGError error = CGError.FacebookException;
                error.setExtra(e.getLocalizedMessage());
                bean.callback.fail(error.toJsonString());
            }
        });
        // Same retry rule as JSON requests: bean timeout seconds ×1000 and one retry.
        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(bean.timeout * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        FileUploadEntity fileUploadEntity = new FileUploadEntity();
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);

        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);

        if (!bean.header.isEmpty()) {
            for (Map.Entry<String, String> item : bean.header.entrySet()) {
                String key = item.getKey();
                String val = item.getValue();
                // Unlike apiRequestJson, headers go through addHeader, with no checked exception
                // to handle.
                fileUploadRequest.addHeader(key, val);
            }
        }

        NetworkUtils.add(fileUploadRequest);
    }

}
