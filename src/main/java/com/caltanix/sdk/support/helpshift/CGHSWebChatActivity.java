/*
 * Shows a support web chat in a WebView. On creation it asks a server for a chat URL and loads it,
 * with buttons to go back in the page history, refresh and close. The request posts the app id,
 * game language, user id, custom fields and tags, authenticated by a Basic header built from the
 * app token. The returned "url" is kept in _url, so the refresh button knows whether to reload the
 * page or ask for a new link. A file input in the page opens a system chooser, and the picked file
 * is passed back through the stored callback when the result returns.
 */
package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonDefaultRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.safedk.android.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGHSWebChatActivity extends Activity {

    private final static String LOG_TAG = CGHSWebChatActivity.class.getSimpleName();

    private WebView _webView;
    private Button _goBack, _refresh, _returnGame;
    private static final int FILE_CHOOSER_REQUEST_CODE = 100;
    private String _url;
    private Animation _btnAnim;
    private ValueCallback<Uri[]> _filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "dd_webview_borf_dialog"));
        // initView must run before initWebView, which configures the views it looks up.
        // loadShortLink comes last, so the WebView is set up before any URL arrives.
        initView();
        initWebView();
        loadShortLink();
    }

    private void initView() {
        _webView = findViewById(ResourceUtils.getId(this, "web_view"));
        _refresh = findViewById(ResourceUtils.getId(this, "refresh"));
        _btnAnim = AnimationUtils.loadAnimation(this, ResourceUtils.getAnimId(this, "dd_anim"));
        LinearInterpolator lin = new LinearInterpolator();
        _btnAnim.setInterpolator(lin);
        // The refresh button spins while a load is under way: the animation is set here and on
        // each navigation, and onPageFinished clears it.
        _refresh.setAnimation(_btnAnim);
        _refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _refresh.setAnimation(_btnAnim);
                // An empty _url means no link has been received, either because the request failed
                // or because the server sent no "url", so a new link is requested instead of
                // reloading.
                if(TextUtils.isEmpty(_url)){
                    loadShortLink();
                }else{
                    _webView.reload();
                }
            }
        });
        _goBack = findViewById(ResourceUtils.getId(this, "go_back"));
        _goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_webView.canGoBack()) {
                    _webView.goBack();
                }
            }
        });
        _returnGame = findViewById(ResourceUtils.getId(this, "return_game"));
        _returnGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initWebView() {
        _webView.setFocusable(true);
        _webView.setFocusableInTouchMode(true);
        // Focus plus the implicit keyboard request let text fields in the page take input right
        // away.
        _webView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(_webView, InputMethodManager.SHOW_IMPLICIT);
        }
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                _refresh.setAnimation(_btnAnim);
                // Calling the default keeps normal in-WebView navigation; only the refresh
                // animation is added.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _refresh.clearAnimation();
            }
        });
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept until onActivityResult. Returning true tells the WebView that this activity
                // will answer the callback.
                _filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResultSafely(CGHSWebChatActivity.this, Intent.createChooser(intent, "Choose File"), FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        });
        // JavaScript and DOM storage are enabled for the chat page, and LOAD_NO_CACHE makes every
        // load fetch from the network.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    // Logs the call through SafeDK and skips a null intent
    private static void startActivityForResultSafely(CGHSWebChatActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/caltanix/sdk/support/helpshift/CGHSWebChatActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private void loadShortLink() {
        requestWebChatUrl(new CGCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // optString yields an empty string for a missing key, so a response without "url"
                // loads nothing and leaves _url empty for the refresh button.
                _url = object.optString("url");
                if (!TextUtils.isEmpty(_url)) {
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                                    .className(LOG_TAG)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("[caltanix]: web chat url : " + _url)
                                    .build()
                    );
                    if (_webView != null) {
                        _webView.loadUrl(_url);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                                .className(LOG_TAG)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("[caltanix error]: web chat : " + error.toJsonString())
                                .build()
                );
                if (_webView != null) {
                    // _url is not changed on failure, so pressing refresh after a failed first
                    // request asks for a link again.
                    _webView.loadUrl("about:error");
                }
            }
        });
    }


    private void requestWebChatUrl(final CGCallback cgCallback) {
        CGHelpshiftHelper hsHelper = CGHelpshiftHelper.getInstance();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", CGHelpshiftHelper.hsWebChatAppId);
        params.put("language", hsHelper.getGameLang());
        // isSendGameUid picks the game user id or the account uid, and the uid parameter is sent
        // only when the chosen value is non-empty.
        if (!TextUtils.isEmpty(CGHelpshiftHelper.isSendGameUid ? userInfo.getGameUserId() : userInfo.getUid())){
            params.put("uid", CGHelpshiftHelper.isSendGameUid ? userInfo.getGameUserId() : userInfo.getUid());
        }
        params.put("custom_fields", new JSONObject(hsHelper.getHelpshiftMetadataWithWebChat()).toString());
        try {
            // If the tags data cannot form a JSON array, tags are left out and the request still
            // goes ahead.
            params.put("tags", new JSONArray(hsHelper.getTagsData()).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject userData = new JSONObject(params);
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"requestWebUrl userData:" + userData.toString());
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"requestWebUrl :" + CGHelpshiftHelper.hsWebChatUrl);
        CGJsonDefaultRequest request = new CGJsonDefaultRequest(CGHelpshiftHelper.hsWebChatUrl,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null body is reported as an error with code 0 rather than passed to
                        // onSuccess.
                        if(response == null){
                            cgCallback.onError(CGError.createUnKnowError(0,"response is null"));
                        }else {
                            LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,"requestWebUrl response:" + response.toString());
                            cgCallback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.fillInStackTrace();
                        // Network failures reach the caller as an unknown error with code 0 and
                        // the Volley message.
                        cgCallback.onError(CGError.createUnKnowError(0,error.getMessage()));
                    }
                });
        StringBuilder sb = new StringBuilder();
        sb.append("Basic ");
        // The header is "Basic " followed by the base64 of the app token bytes in the default
        // charset.
        String base64 = EncryptionUtils.base64Encode(CGHelpshiftHelper.hsWebChatAppToken.getBytes());
        sb.append(base64);
        request.setAuth(sb.toString());
        NetworkUtils.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser request is handled, and only while a callback is pending.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && _filePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Delivers at most one file; on cancel or missing data the callback gets null.
                results = new Uri[]{data.getData()};
            }
            _filePathCallback.onReceiveValue(results);
            // Cleared so the next file input opens a fresh chooser and the old callback is not
            // answered twice.
            _filePathCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cache and history are cleared and child views removed before destroy, since a destroyed
        // WebView must not be used again.
        if (_webView != null) {
            _webView.clearCache(true);
            _webView.clearHistory();
            _webView.removeAllViews();
            _webView.destroy();
        }
    }
}
