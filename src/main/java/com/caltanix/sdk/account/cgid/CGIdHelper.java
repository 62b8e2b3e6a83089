package com.caltanix.sdk.account.cgid;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.cgid.protocol.CGSWebViewBridgeNetworkProtocolImpl;
import com.caltanix.sdk.account.cgid.registermethod.RegisterMethod;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.webresource.CGWebResourceManager;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.CallBackFunction;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * The CGID (the publisher's player profile) side of the account module: the CGID servers configured by the remote
 * config, the CGID profile of the logged in player (kept on the device), and the CGID page (the user center: the
 * web app "cgid" of {@link CGWebResourceManager}) shown in a {@link CGSWebView} with {@link RegisterMethod}'s bridge
 * handlers, which this helper tells of the account's events.
 */
public class CGIdHelper {
    private static final String LOG_TAG = "CGIdHelper";
    private static final String KEY_CGID_INFO = "cgid_info";
    private static final String WEB_APP_NAME = "cgid";

    private static final CGIdHelper instance = new CGIdHelper();

    private final Gson gson = new Gson();
    private final RegisterMethod registerMethod = new RegisterMethod();
    private String cgidResourceUrl;
    private String cgidSeverUrl;
    private CGIDInfoBean localCGIDInfo;
    private CGIDInfoBean cgidInfoBeanRegister;
    private CGSWebView webView;

    public static CGIdHelper getInstance() {
        return instance;
    }

    private CGIdHelper() {
    }

    public void CaltaNixCgidInited(String resourceUrl, String severUrl) {
        this.cgidResourceUrl = resourceUrl;
        this.cgidSeverUrl = severUrl;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGID inited, resource:%s, server:%s", resourceUrl, severUrl));
    }

    public String getCgidSeverUrl() {
        return cgidSeverUrl;
    }

    /**
     * Opens the CGID page over the current activity, with the CGID bridge handlers and the bridge's network protocol,
     * and asks for a newer version of the page; the account's delegate hears when it can't open.
     */
    public void showCGIDView() {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        final String path = TextUtils.isEmpty(cgidResourceUrl) ? null : CGWebResourceManager.getWebResourcePathWithWebAppName(WEB_APP_NAME);
        if (activity == null || path == null) {
            CGError error = TextUtils.isEmpty(cgidResourceUrl) ? CGAccountError.CGIDNotInstallOrErrorResource() : CGAccountError.CGIDWebResourceURLNULL();
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "showCGIDView: " + error.toJsonString());
            if (CGAccountGlobalPresenter.getInstance().getDelegate() != null) {
                CGAccountGlobalPresenter.getInstance().getDelegate().onUserCenterOpenFailed();
            }
            return;
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    return;
                }
                CGSWebView view = new CGSWebView(activity);
                view.setActivity(activity);
                view.setCgsWebViewBridgeNetworkProtocol(new CGSWebViewBridgeNetworkProtocolImpl());
                registerMethod.registerMethod(view);
                ViewGroup content = activity.findViewById(android.R.id.content);
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // a downloaded version is a file of the app's own folder
                view.loadUrl(path.startsWith("/") ? "file://" + path : path);
                webView = view;
            }
        });
        // a newer version of the page, if the server has one, is there the next time
        CGWebResourceManager.updateWebResourceWithWebAppName(WEB_APP_NAME, new CGWebResourceManager.CGSWebResourceOnlineUpdateCallback() {
            @Override
            public void OnWebResourceResult(String appName, CGError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGID page update: " + (error == null ? "up to date" : error.toJsonString()));
            }
        });
    }

    public void closeWebView() {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
                webView = null;
            }
        });
    }

    public void setCGIDUIClose(int closeType) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGID page closed, close type:" + closeType);
        CGAccountGlobalPresenter.getInstance().onCloseUserCenter();
    }

    public String getCgid() {
        CGIDInfoBean info = getLocalCGIDInfo();
        return info != null ? info.cgid : null;
    }

    public CGIDInfoBean getLocalCGIDInfo() {
        if (localCGIDInfo == null) {
            String json = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_CGID_INFO, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    localCGIDInfo = gson.fromJson(json, CGIDInfoBean.class);
                } catch (Exception e) {
                    LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), KEY_CGID_INFO);
                }
            }
        }
        return localCGIDInfo;
    }

    public void setLocalCGIDInfo(CGIDInfoBean info) {
        if (info == null) {
            clearLocalCGidInfo();
            return;
        }
        localCGIDInfo = info;
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_CGID_INFO, gson.toJson(info));
    }

    public void clearLocalCGidInfo() {
        localCGIDInfo = null;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), KEY_CGID_INFO);
    }

    /**
     * Keeps a CGID that the page registered for another account than the logged in one, until the page switches to it.
     */
    public void setCgidInfoBeanRegister(CGIDInfoBean info) {
        this.cgidInfoBeanRegister = info;
    }

    /**
     * Answers the page's pending cgid_cgidSwitch with the outcome of the account switch: "1" success, "0" failure.
     */
    public void sendMessageSwitchResult(String result, CGError error) {
        if ("1".equals(result) && cgidInfoBeanRegister != null) {
            setLocalCGIDInfo(cgidInfoBeanRegister);
            cgidInfoBeanRegister = null;
        }
        CallBackFunction function = registerMethod.switchFunction;
        registerMethod.switchFunction = null;
        if (function == null) {
            return;
        }
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = result;
        if (error != null) {
            response.error = CGSWebError.CGSWBErrorNetWorkFailed;
            response.error.setDesc(error.toJsonString());
        }
        function.onCallBack(webView != null ? webView.gson.toJson(response) : gson.toJson(response));
    }

    /**
     * Tells the page that the account's CGID changed to the one given (a {@link CGIDInfoBean} as JSON).
     */
    public void CaltaNixCgidSwitch(String cgidInfoJson) {
        notifyPage("cgid_infoChange", cgidInfoJson);
    }

    /**
     * Tells the page that the player logged out of CGID.
     */
    public void CaltaNixCgidLogout() {
        notifyPage("cgid_logout", "{}");
    }

    /**
     * The account (fpid) logged out: its CGID page closes and a pending registration is dropped.
     */
    public void fpidLogout() {
        cgidInfoBeanRegister = null;
        notifyPage("cgid_fpidLogout", "{}");
        closeWebView();
    }

    public void appStatusChange(final boolean isForeground) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.appBackgroundChange(isForeground);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the CGID server for the player's unread messages and hands the answer to the page.
     */
    public void unreadMessage() {
        CGIDRequest.unreadMessage(getCgid(), new CGIDRequest.Callback() {
            @Override
            public void callback(String data) {
                try {
                    JSONObject result = new JSONObject(data);
                    if ("1".equals(result.optString("status"))) {
                        JSONObject info = result.optJSONObject("data");
                        notifyPage("cgid_unreadMessage", info != null ? info.toString() : "{}");
                    }
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "unreadMessage: " + e.getMessage());
                }
            }
        });
    }

    private void notifyPage(final String handlerName, final String data) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.callHandler(handlerName, data, null);
                }
            }
        });
    }
}
