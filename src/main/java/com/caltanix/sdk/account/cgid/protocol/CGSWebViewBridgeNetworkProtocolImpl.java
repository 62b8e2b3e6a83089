/*
 * Carries requests from a web page to the network. Each entry point parses the page's JSON string,
 * turns it into a request bean with getCGSWebViewRequestBean, and hands that bean to the shared
 * CGSWebViewBridgeRequest for a plain API call, an upload or a download. Results go back to the
 * page through the callback stored in the bean. A parse error or a missing required field is
 * caught and reported through callback.fail with the exception text, so the page always gets an
 * answer.
 */
package com.caltanix.sdk.account.cgid.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.protocol.network.CGSWebViewBridgeRequest;
import com.caltanix.sdk.account.cgid.protocol.network.CGSWebViewRequestBean;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webviewutil.CGSWebFileUtils;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/******************************************
 * [请求服务器]  CGS系列协议实现
 ******************************************/
public class CGSWebViewBridgeNetworkProtocolImpl implements CGSWebViewBridgeNetworkProtocol {
    private static final String LOG_TAG = "CGSWebViewBridgeNetwork";

    /**
     * One executor is shared by every call on this instance, and the field is public.
     */
    public CGSWebViewBridgeRequest cgsWebViewBridgeRequest = new CGSWebViewBridgeRequest();

    /**
     * There is no return value: the result reaches the page only through the callback carried in
     * the bean. If URLString or method is missing, the request ends in the catch below.
     */
    @Override
    public void requestWithParamString(String str, CGSWVJBResponseCallback callback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(
                    CGNormalReportLog.ACCOUNT_MODULE,
                    LOG_TAG
                    )
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("requestWithParamString")
                    .build()
            );

            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(str);
            CGSWebViewRequestBean cgsWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);

            cgsWebViewBridgeRequest.apiRequestJson(cgsWebViewRequestBean);

        } catch (Exception e) {
            e.printStackTrace();
            // The page receives e.toString(), which is the exception class name followed by its
            // message.
            callback.fail(e.toString());
        }
    }

    @Override
    public void cipherRequestWithParamString(String str, CGSWVJBResponseCallback callback) {

    }

    /**
     * Saves into the app-private folder of the current activity. The album variant below uses the
     * same downloadFile path with a different folder.
     */
    @Override
    public void downloadFileWithParamString(String str, CGSWVJBResponseCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(
                CGNormalReportLog.ACCOUNT_MODULE,
                LOG_TAG
                )
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("downloadFileWithParamString:" + str)
                .build()
        );

        // The current activity must be non-null here, outside any try, because a null would throw
        // instead of reaching callback.fail. The path ends with a slash, for example
        // "<filesDir>/Download/".
        String cgidPath = ContextConstantUtils.getCurrentActivity().getFilesDir().getAbsolutePath()+"/Download/";

        downloadFile(cgidPath, str, callback);
    }

    @Override
    public void uploadFileWithParamString(String str, CGSWVJBResponseCallback callback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(
                    CGNormalReportLog.ACCOUNT_MODULE,
                    LOG_TAG
                    )
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("uploadFileWithParamString:" + str)
                    .build()
            );

            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(str);

            // Gson's get returns null for an absent key, so a request without uploadFilePath
            // throws a NullPointerException here and is reported by the catch.
            String filePath = jsonObject.get("uploadFilePath").getAsString();
            // only what the page stored, downloaded or picked: its web storage, the downloads, the picked photos' copies
            Context context = ContextConstantUtils.getCurrentActivity();
            // The check runs before the request bean is built. A rejected path therefore never
            // reaches the network layer.
            if (!CGSWebFileUtils.isInside(new File(filePath), new File(context.getFilesDir(), "WebStorage"),
                    new File(context.getFilesDir(), "Download"), context.getCacheDir(), context.getExternalCacheDir())) {
                callback.fail("not a file of the web view: " + filePath);
                // The return is needed so that a rejected path gets exactly one fail and no
                // upload.
                return;
            }

            CGSWebViewRequestBean cgsWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);

            cgsWebViewBridgeRequest.uploadImage(filePath, cgsWebViewRequestBean);

        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(e.toString());
        }
    }

    /**
     * Same flow as downloadFileWithParamString, but the file goes to the shared external Pictures
     * folder.
     */
    @Override
    public void downloadImageToAlbumWithParamString(String str, CGSWVJBResponseCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(
                CGNormalReportLog.ACCOUNT_MODULE,
                LOG_TAG
                )
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("uploadFileWithParamString:" + str)
                .build()
        );

        // Unlike the private download folder, this path has no trailing slash.
        String cgidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";

        downloadFile(cgidPath, str, callback);
    }


    /**
     * Both download entry points share this method. It requires downloadFileName in addition to
     * the fields read by getCGSWebViewRequestBean, and any missing field is reported through
     * callback.fail.
     */
    public void downloadFile(String path, String str, CGSWVJBResponseCallback callback){
        try {
            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(str);

            String downloadFileName = jsonObject.get("downloadFileName").getAsString();

            CGSWebViewRequestBean cgsWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);

            cgsWebViewBridgeRequest.downloadResourceHtml(path, downloadFileName, cgsWebViewRequestBean);
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(e.toString());
        }
    }

    /**
     * URLString and method are required, and a missing one throws to the caller's catch. The other
     * fields are optional: timeout defaults to 20 and sign defaults to false.
     */
    public CGSWebViewRequestBean getCGSWebViewRequestBean(JsonObject jsonObject, CGSWVJBResponseCallback callback) throws Exception {
        String url = jsonObject.get("URLString").getAsString();
        String method = jsonObject.get("method").getAsString();
        int timeout = 20;
        if (jsonObject.has("timeout")) {
            timeout = jsonObject.get("timeout").getAsInt();
        }

        boolean sign = false;
        if (jsonObject.has("sign")) {
            sign = jsonObject.get("sign").getAsBoolean();
        }

        Map<String, String> parameters = new HashMap<>();
        // param is used only when it is a JSON object. Otherwise the map stays empty, and the
        // request is still built.
        if (CGSWebJsonUtils.gsonHasAndisJsonObject(jsonObject, "param")) {
            parameters = CGSWebviewUtils.getMapFromJsonObject(jsonObject.get("param").getAsJsonObject());
        }

        // Example: param {"a":"1","b":"x y"} gives parametersStr "a=1&b=x%20y", with pairs in
        // HashMap order rather than the page's order.
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, String> item : parameters.entrySet()) {
            query.appendQueryParameter(item.getKey(), item.getValue());
        }

        Map<String, String> header = new HashMap<>();
        // header follows the same rule as param: anything other than a JSON object leaves it
        // empty.
        if (CGSWebJsonUtils.gsonHasAndisJsonObject(jsonObject, "header")) {
            header = CGSWebviewUtils.getMapFromJsonObject(jsonObject.get("header").getAsJsonObject());
        }

        CGSWebViewRequestBean cgsWebViewRequestBean = new CGSWebViewRequestBean();
        cgsWebViewRequestBean.sign = sign;
        cgsWebViewRequestBean.url = url;
        cgsWebViewRequestBean.method = method;
        cgsWebViewRequestBean.timeout = timeout;
        cgsWebViewRequestBean.header = header;
        cgsWebViewRequestBean.parameters = parameters;
        cgsWebViewRequestBean.parametersStr = query.build().getEncodedQuery();
        // The request layer uses the stored callback to answer the page, so the same callback
        // passed by the entry point ends up here.
        cgsWebViewRequestBean.callback = callback;

        LogUtil.terminal(new CGNormalReportLog.Builder(
                CGNormalReportLog.ACCOUNT_MODULE,
                LOG_TAG
                )
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGSWebViewRequestBean:" + cgsWebViewRequestBean.toString())
                .build()
        );

        return cgsWebViewRequestBean;
    }
}
