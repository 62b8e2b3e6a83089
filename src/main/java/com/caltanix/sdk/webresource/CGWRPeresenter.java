/*
 * Manages web app bundles, an index.html page tree per app name, that ship in assets and can be
 * replaced by newer versions downloaded at run time. A lazily built singleton reads the web config
 * once. getWebResourcePathWithWebAppName picks the downloaded index.html for the version kept in
 * local storage, or falls back to the asset copy. updateWebResourceWithWebAppName sends the local
 * version to the version_info service and checks the reply; downloadZip then fetches and unzips
 * the new bundle on a worker thread and stores its version. Outcomes reach the caller through a
 * callback, with a null error on success.
 */
package com.caltanix.sdk.webresource;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.FileUtil;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.ZipUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGWRPeresenter {
    /**
     * Local storage key per app; for app cgid it becomes web_cgid_current_version. It is written
     * only after a downloaded bundle has been unzipped.
     */
    public static final String WEB_DEFAULT_CURRENT_TAG = "web_%s_current_version";

    private static final String ONLINE_UPDATE = "online_update";
    private static final String WEB_RESOURCE = "web_resource";
    private static final String WEB_APP_NAME = "web_app_name";
    private static final String WEB_CONFIG = "web_config";
    private static final String SDK_WEB_VERSION = "sdk_web_version";

    /**
     * 内置资源路径
     */
    private static final String WEB_DEFAULT_INDEX_PATH = "file:///android_asset/%s/dist/index.html";

    /**
     * 下载路径
     */
    private static final String WEB_CURRENT_INDEX_PATH = "%s/WebResource/%s/%s/dist/index.html";


    private static final String LOG_TAG = "CGWebResourceManager";

    /**
     * Reads web_config once; when it is absent, mWebConfig stays null and no app is blocked from
     * online updates.
     */
    private CGWRPeresenter() {
        try {
            JSONObject fpcsToolsConfig = ContextConstantUtils.getFpcsToolsConfig();
            if (null != fpcsToolsConfig && fpcsToolsConfig.has(WEB_CONFIG)) {
                mWebConfig = fpcsToolsConfig.getJSONObject(WEB_CONFIG);
            }
            // Instance field initializers run before this constructor body, so the null
            // initializers declared further down do not undo these assignments.
            loadVersion = new ConcurrentHashMap<>(5);
            IsDownLoadingHM = new ConcurrentHashMap<>(5);

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("CGInnerPeresenter")
                    .logs("CGInnerPeresenter Construction error：" + e.getMessage())
                    .build());
        }
    }

    /**
     * The holder class builds the instance on the first call, and Java class initialization keeps
     * two threads from building it twice.
     */
    public static CGWRPeresenter getInstance() {
        return CGInnerPeresenterHolder.INSTANCE;
    }

    private static class CGInnerPeresenterHolder {
        private static final CGWRPeresenter INSTANCE = new CGWRPeresenter();
    }

    /**
     * Codes passed to the callback: 1361 for failures treated as final (empty app name, update
     * disabled, name or major mismatch, parse or unzip error), 1362 for ones worth retrying
     * (network error, null reply, status 0, incomplete data, failed download).
     */
    public static final int CGERROR_FAIL_NOT_RETRY = 1361;
    public static final int CGERROR_FAIL_RETRY = 1362;


    private JSONObject mWebConfig = null;
    /**
     * Per app, the stored version that getWebResourcePathWithWebAppName last found with its
     * index.html present; downloadZip passes it as the fallback when reading the version in use.
     */
    private ConcurrentHashMap<String, String> loadVersion = null;
    /**
     * Per app, true while a download runs, so that a second downloadZip for the same app returns
     * without starting another.
     */
    private ConcurrentHashMap<String, Boolean> IsDownLoadingHM = null;

    /**
     * For cgid with stored version 4.1.2, this checks
     * filesDir/WebResource/cgid/4.1.2/dist/index.html and returns it if present. Otherwise it
     * wipes the stored key and returns the asset path for cgid/dist/index.html.
     */
    protected String getWebResourcePathWithWebAppName(String appName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName");
        if (TextUtils.isEmpty(appName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("getWebResourcePathWithWebAppName")
                    .logs("[error] appName is null or empty string!")
                    .build());
            // Null only for an empty app name; every other path returns at least the asset path.
            return null;
        }
        String defaultPath = String.format(WEB_DEFAULT_INDEX_PATH, appName);

        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName defaultPath:" + defaultPath);
            Context contextT = ContextConstantUtils.getActiveContext();
            String currentHtmlPath = this.createWebResourcePath(appName);
            /**
             * 取本地存储的版本，如果该版本中有index.html才用该目录，没有就清理该存储，用default
             */
            String currentVersion = LocalStorageUtils.retrieve(contextT,
                    String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
            if (!TextUtils.isEmpty(currentHtmlPath)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs("currentHtmlPath :" + currentHtmlPath)
                        .build());
                (loadVersion).put(appName, currentVersion);

                // A stored version whose index.html is gone is forgotten, so the next update
                // request reports the built-in version instead.
                if (!hasFile(currentHtmlPath)) {
                    (loadVersion).remove(appName);
                    LocalStorageUtils.wipe(contextT,
                            String.format(WEB_DEFAULT_CURRENT_TAG, appName));
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("getWebResourcePathWithWebAppName")
                            .logs(String.format("[error] %s currentversion(%s) not has index.html,clear version storage.", appName, currentVersion))
                            .build());
                } else {
                    defaultPath = currentHtmlPath;
                }
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs(String.format("[error] %s use default path(%s).", appName, defaultPath))
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getWebResourcePathWithWebAppName return null");
            // Any failure falls back to the asset path built before the try.
            return defaultPath;
        }

        return defaultPath;
    }

    /**
     * Works out the version to report and starts the request; the result arrives later through the
     * callback.
     */
    void updateWebResourceWithWebAppName(String appName, final CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        if (null == callback) {
            // A null callback is thrown at once; every other failure is reported through the
            // callback.
            throw new RuntimeException("updateWebResourceWithWebAppName callback is null!");
        }
        if (TextUtils.isEmpty(appName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("updateWebResourceWithWebAppName")
                    .logs("[error] appname is null.")
                    .build());
            callback.OnWebResourceResult(appName, CGError
                    .createUnKnowError(CGERROR_FAIL_NOT_RETRY, "[error] appname is null."));
            return;
        }

        // The built-in version can be null when the asset config is missing or has no sdk_version.
        String originalVersion = getDefaultWebVersion(ContextConstantUtils.getActiveContext(), appName);
        /**
         * 本地存储有版本时，用存储的版本代替内置版本
         */
        String currentVersion = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
        // A downloaded version, once stored, takes precedence over the built-in one, so the
        // service compares against what is actually loaded.
        if (!TextUtils.isEmpty(currentVersion)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("updateWebResourceWithWebAppName")
                    .logs(String.format("currentAppNameVersion:%s", currentVersion))
                    .build());
            originalVersion = currentVersion;
        }
        requestWebVersionInfo(appName, originalVersion, callback);
    }

    /**
     * 从存储的版本取相应的index.html路径
     *
     * @param appName
     * @return 有更新取更新的缓存路径，否则返回空
     */
    String createWebResourcePath(String appName) {
        try {
            Context contextT = ContextConstantUtils.getActiveContext();
            String currentVersion = LocalStorageUtils.retrieve(contextT,
                    String.format(WEB_DEFAULT_CURRENT_TAG, appName), "");
            // Only builds the path; the caller checks whether the file exists.
            if (!TextUtils.isEmpty(currentVersion)) {
                // Gives filesDir/WebResource/appName/version/dist/index.html, below the version
                // directory that downloadZip unzips into.
                String currentHtmlPath = String.format(WEB_CURRENT_INDEX_PATH, contextT.getFilesDir(), appName, currentVersion);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("getWebResourcePathWithWebAppName")
                        .logs("currentHtmlPath :" + currentHtmlPath)
                        .build());
                return currentHtmlPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 请求WEB资源版本信息
     *
     * @param appName
     * @param version
     * @param callback
     */
    private void requestWebVersionInfo(final String appName,
                                       final String version,
                                       final CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        final String gameId = ContextConstantUtils.getGameId();

        // Only an explicit online_update of false for this app stops the request; a missing app
        // entry, a missing key or a parse error leaves onlineUpdate true.
        if (null != (mWebConfig) && (mWebConfig).has(WEB_RESOURCE)) {
            boolean onlineUpdate = true;
            try {
                JSONObject webResources = mWebConfig.getJSONObject(WEB_RESOURCE);
                if (webResources.has(appName)) {
                    JSONObject appInfo = webResources.getJSONObject(appName);
                    if (null != appInfo) {
                        onlineUpdate = appInfo.getBoolean(ONLINE_UPDATE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!onlineUpdate) {
                callback.OnWebResourceResult(appName, CGError
                        .createUnKnowError(CGERROR_FAIL_NOT_RETRY, "[error] fpcs config :canUpdate false ."));
                return;
            }
        }

        // Default environment sent to the service unless this app's entry in the common web config
        // sets env_info.
        String env_info = "production";

        try {
            String ddcommonWebConfig = ContextConstantUtils.getDdcommonWebConfig();
            // A malformed common config is caught below and keeps the default environment.
            JSONObject appIdCommonWebObject = getWebAppDDcommonConfig(appName, ddcommonWebConfig);
            if (null != appIdCommonWebObject && appIdCommonWebObject.has("env_info")) {
                env_info = appIdCommonWebObject.optString("env_info", RuntimeConstantsUtils.getEnvironment());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Every occurrence of "config" is removed from the config endpoint, and web/version_info
        // is appended to what remains.
        String endPoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).replace("config", "");
        final String serviceName = "web/version_info";
        String requestUrl = String.format("%s" + serviceName, endPoint);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "updateWebResourceWithWebAppName requestUrl:" + requestUrl);

        final Map<String, String> paramsObj = new HashMap<>();
        paramsObj.put("game_id", gameId);
        paramsObj.put(SDK_WEB_VERSION, version);
        paramsObj.put(WEB_APP_NAME, appName);
        paramsObj.put("web_environment", env_info);
        paramsObj.put("service_name", serviceName);
        // The same map is handed to the request and to makeSignatureV3 below.
        paramsObj.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        CGJsonRequest request = new CGJsonRequest(requestUrl, paramsObj, new Response.Listener() {
            public void onResponse(Object response) {
                JSONObject responseObject = (JSONObject) response;
                // A null body is reported as retryable.
                if (null == responseObject) {
                    callback.OnWebResourceResult(appName, CGError
                            .createUnKnowError(CGERROR_FAIL_RETRY, "[error] NullResponse."));
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "updateWebResourceWithWebAppName response:"
                        + responseObject.toString());
                try {
                    int status = responseObject.getInt("status");
                    // Status 0 means failure; the service's msg, if any, becomes the retryable
                    // error text.
                    if (status == 0) {
                        callback.OnWebResourceResult(appName,
                                CGError.createUnKnowError(CGERROR_FAIL_RETRY, responseObject.optString("msg", "UnknownError!")));
                        return;
                    }
                    JSONObject data = responseObject.optJSONObject("data");
                    // Needs a non-empty name, version and download URL; the data object itself
                    // becomes the error text when it exists.
                    if (!checkAvailableWebInfoByResponse(data)) {
                        CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_RETRY,
                                null != data ? data.toString() : "[error] NullData.");
                        callback.OnWebResourceResult(appName, cgError);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(cgError.getErrCode())
                                .logs(cgError.toJsonString())
                                .build());
                        return;
                    }
                    String webAppName = data.getString(WEB_APP_NAME);
                    String webVersion = data.getString(SDK_WEB_VERSION);
                    String zipUrl = data.getString("web_cdn_url");
                    // A server version equal to the local one means there is nothing to download,
                    // and success is signalled with a null error.
                    if (webVersion.equals(version)) {
                        callback.OnWebResourceResult(appName, null);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(String.format("request web version equal local version:%s", webVersion))
                                .build());
                        return;
                    }

                    /**
                     * 和请求的 appname 比较
                     */
                    if (!webAppName.equals(appName)) {
                        CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY,
                                String.format("updateWebResourceWithWebAppName appname incorrect error, server app name:%s != local appName:%s",
                                        webAppName, appName));
                        callback.OnWebResourceResult(appName, cgError);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(cgError.toJsonString())
                                .build());
                        return;
                    }
                    /**
                     * 和本地 sdk js 的 major 版本比较，不同则不更新
                     */
                    String upBeginVersion = webVersion.substring(0, 1);
                    String originalBeginVersion = version.substring(0, 1);
                    if (!upBeginVersion.equals(originalBeginVersion)) {
                        CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY,
                                String.format("updateWebResourceWithWebAppName upBeginversion:%s != originalBeginVersion:%s",
                                        upBeginVersion, originalBeginVersion));
                        callback.OnWebResourceResult(appName, cgError);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(cgError.getErrCode())
                                .logs(cgError.toJsonString())
                                .build());
                        return;
                    }
                    // Passes the full server version, such as 4.2.0, which becomes the directory
                    // name and the stored version.
                    downloadZip(webVersion, appName, zipUrl, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, e.getMessage());
                    callback.OnWebResourceResult(appName, cgError);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(cgError.getErrCode())
                            .logs(cgError.toJsonString())
                            .build());
                    return;
                }
            }
        }, new Response.ErrorListener() {
            // Transport errors from Volley are reported as retryable.
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_RETRY, error.getMessage());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(cgError.toJsonString())
                        .errorCode(cgError.getErrCode())
                        .build());
                callback.OnWebResourceResult(appName, cgError);
            }
        });
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        request.setNetworkExtendedParameters(networkExtendedParameters);
        request.setAuth(EncryptionUtils.makeSignatureV3(paramsObj));
        // A 20 second first timeout and one retry; with a multiplier of 1.0, Volley adds the
        // current timeout to itself, so the retry gets 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        // Queued asynchronously; the listeners above run when the reply or error arrives.
        NetworkUtils.add(request);
    }

    /**
     * 检测响应数据是否是完整的
     * 要求：
     * 1.完整
     * 2.非空
     * <p>
     * <p>
     * {
     * "web_app_name":"cgid",
     * "sdk_web_version":"4.1.1",
     * "web_cdn_url":"...."
     * }
     *
     * @param jsonWebInfo
     * @return
     */
    public boolean checkAvailableWebInfoByResponse(JSONObject jsonWebInfo) {
        // optString with a null fallback, followed by isEmpty, rejects both missing keys and empty
        // strings. The Javadoc example has all three fields set, so it passes.
        if (null == jsonWebInfo) {
            return false;
        }
        String web_app_name = jsonWebInfo.optString("web_app_name", null);
        String sdk_web_version = jsonWebInfo.optString("sdk_web_version", null);
        String web_cdn_url = jsonWebInfo.optString("web_cdn_url", null);

        return !(TextUtils.isEmpty(web_app_name) || TextUtils.isEmpty(sdk_web_version) || TextUtils.isEmpty(web_cdn_url));
    }

    /**
     * Parses the string as a JSON array and returns the first object whose web_app_name equals
     * appName, or null if none does. Malformed text throws JSONException, and a non-object element
     * fails the cast.
     */
    public JSONObject getWebAppDDcommonConfig(String appName, String ddcommonWebConfig) throws JSONException {
        JSONArray jsonArray = new JSONArray(ddcommonWebConfig);
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            JSONObject jo = (JSONObject) jsonArray.get(i);
            if (jo.has("web_app_name") && appName.equals(jo.optString("web_app_name"))) {
                return jo;
            }
        }
        return null;
    }

    /**
     * 获取默认资源的WEB版本
     *
     * @param context
     * @param appName
     * @return
     */
    String getDefaultWebVersion(Context context, String appName) {
        // For cgid this reads cgid/dist/config.json from assets and returns its sdk_version. It
        // returns null when the file, the JSON or the key is missing.
        String filePath = String.format("%s/dist/config.json", appName);
        String defaultVersion = null;
        try {
            String defaultWebConfig = LibIOUtils.toString(context.getAssets().open(filePath), "UTF-8");
            if (!TextUtils.isEmpty(defaultWebConfig)) {
                JSONObject jo = new JSONObject(defaultWebConfig);
                if (jo.has("sdk_version")) {
                    defaultVersion = jo.optString("sdk_version");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultVersion;
    }

    /**
     * 下载远程更新包
     *
     * @param upBeginVersion
     * @param appName
     * @param zipUrl
     * @param callback
     */
    private void downloadZip(final String upBeginVersion, final String appName, final String zipUrl, final CGWebResourceManager.CGSWebResourceOnlineUpdateCallback callback) {
        // When this app is already flagged as downloading, the method returns without calling the
        // callback. The flag is set later, inside the worker thread.
        if (IsDownLoadingHM.containsKey(appName)) {
            if (IsDownLoadingHM.get(appName)) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("[downloadZip] return, %s is downloading. ", appName));
                return;
            }
        }

        // File work and the download starter run off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = ContextConstantUtils.getCurrentActivity();
                // For cgid and version 4.2.0, this gives the root filesDir/WebResource/cgid/ and a
                // 4.2.0 directory inside it; the format joins the two with a doubled slash.
                String localDstRootDir = String.format("%s/WebResource/%s/", context.getFilesDir(), appName);
                final String localDstDir = String.format(localDstRootDir + "/%s/", upBeginVersion);
                /**
                 * 清理版本缓存
                 */
                String currentVersion = LocalStorageUtils.retrieve(context,
                        String.format(WEB_DEFAULT_CURRENT_TAG, appName), loadVersion.get(appName));
                // Clears the app's download root, passing FileUtil.deleteDirectory the version in
                // use, read from storage with loadVersion's entry as the fallback argument.
                FileUtil.deleteDirectory(new File(localDstRootDir), currentVersion);
                /**
                 * 下载
                 */
                IsDownLoadingHM.put(appName, new Boolean(true));
                new FileDownLoad(zipUrl, localDstDir, appName, new FileDownLoad.Callback() {
                    @Override
                    public void success(String filepath) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("cgid download file success:" + filepath).build());

                        File zipfile = new File(filepath);
                        /** unZip
                         * 刷新存储
                         */
                        try {
                            // Unzipping comes before saving, so the stored key only moves to a
                            // version whose files were extracted; getWebResourcePathWithWebAppName
                            // still checks that index.html exists.
                            ZipUtils.upZipFile(zipfile, localDstDir);
                            LocalStorageUtils.save(context,
                                    String.format(WEB_DEFAULT_CURRENT_TAG, appName), upBeginVersion);
                            callback.OnWebResourceResult(appName, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An unzip failure is final, while a failed download below is
                            // retryable.
                            CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_NOT_RETRY, e.getMessage());
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .errorCode(cgError.getErrCode())
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("cgid unzip error:" + e.getMessage()).build());
                            callback.OnWebResourceResult(appName, cgError);
                        }
                        // Reset after the callback in both outcomes, so that a later update for
                        // this app can start.
                        IsDownLoadingHM.put(appName, new Boolean(false));
                    }

                    @Override
                    public void fail() {
                        CGError cgError = CGError.createUnKnowError(CGERROR_FAIL_RETRY, "cgid download file fail");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                .logType(CGLog.LogType.rum)
                                .errorCode(cgError.getErrCode())
                                .logLevel(CGLog.LogLevel.e)
                                .logs("cgid download file fail").build());
                        callback.OnWebResourceResult(appName, cgError);
                        IsDownLoadingHM.put(appName, new Boolean(false));
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Checks only that something exists at the path, as used for the downloaded index.html.
     */
    private boolean hasFile(String path) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "hasFile path:" + path);
        File file = new File(path);
        return file.exists();
    }


}
