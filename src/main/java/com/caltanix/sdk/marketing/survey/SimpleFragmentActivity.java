/*
 * Hosts the survey page in a `WebView` and turns its outcome into one call to
 * `CGSurveyHelper.setSurveyCallback`. `onCreate` reads the collector hash and optional
 * custom-variable JSON from the intent, builds the survey URL and loads it. When a page whose path
 * starts with the token path begins loading, `SMWebviewClient` blanks the view and starts a token
 * loader. The token and API key it returns feed a second loader, and the "data" object of that
 * loader's result counts as success. Success, failure, back press and destroy all report through
 * the helper, and `isNomalClose` keeps `onDestroy` from reporting a cancel after a result has
 * already been sent.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.marketing.survey.loaders.RespondentTaskLoader;
import com.caltanix.sdk.marketing.survey.loaders.RespondentTokenTaskLoader;
import com.caltanix.sdk.utils.ResourceUtils;
import com.safedk.android.utils.Logger;
import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMNetworkUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleFragmentActivity extends Activity implements SMFeedbackFragmentListener, SMExceptionHandler {
    public static final String TAG = "SimpleFragmentActivity";
    /**
     * Intent extra keys written by `startActivity` and read back in `onCreate`.
     */
    public static final String CUSTOM_PARAMS = "customVariables";
    public static final String COLLECTOR_HASH = "collectorHash";

    /**
     * Loader ids; `restartLoader` with the same id replaces any load already running under it.
     */
    private static final int RESPONDENT_TOKEN_LOADER_KEY = 1;
    private static final int RESPONDENT_LOADER_KEY = 2;

    private ProgressDialog mProgressDialog;
    private WebView mWebView;
    /**
     * Null when the extra is absent or fails to parse.
     */
    private JSONObject mCustomVariablesObj;
    private String mCollectorHash;
    /**
     * Token and API key taken from the token response and read by `onCreateRespondentTaskLoader`.
     */
    private String mToken;
    private String mMasheryApiKey;
    /**
     * Set in `onPageStarted` just before `getToken`, which creates the token loader from it.
     */
    private String mTokenURL;
    private String mURL;
    private SMError mError;
    /**
     * Set before `finish()` once a result has been reported, so `onDestroy` skips its cancel
     * report.
     */
    private boolean isNomalClose = false;

    // respondent token task and loader
    private RespondentTokenTaskLoader respondentTokenTaskLoader;
    private WebViewClient webviewClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
    private RespondentTaskLoader respondentTaskLoader;

    /**
     * Custom variables are only added when a hash is present, and a null hash adds no extras at
     * all. The JSON travels as its string form and is parsed again in `onCreate`.
     */
    public static void startActivity(Activity activity, String collectorHash, JSONObject params) {
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        if (collectorHash != null) {
            intent.putExtra(COLLECTOR_HASH, collectorHash);
            if(params != null){
                intent.putExtra(CUSTOM_PARAMS,params.toString());
            }
        }
        startActivitySafely(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view
        setContentView(com.caltanix.sdk.utils.ResourceUtils.getLayoutId(this, "fragment_smfeedback"));
        // Shown before the page loads and dismissed by `onPageFinished`; the layout and strings
        // are looked up by name through `ResourceUtils`.
        mProgressDialog = ProgressDialog.show(this,  null,com.caltanix.sdk.utils.ResourceUtils.getString(this, "sm_loading_status"));
        // Get extras for url
        Intent intent = getIntent();
        mCollectorHash = intent.getStringExtra(COLLECTOR_HASH);
        // A parse failure leaves the custom variables null, and that null is passed on to
        // `buildURL`.
        try{
            if (intent.hasExtra(CUSTOM_PARAMS)) {
                mCustomVariablesObj = new JSONObject(intent.getStringExtra(CUSTOM_PARAMS));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        mURL = SMNetworkUtils.buildURL(mCollectorHash, mCustomVariablesObj);
        loadSurveyPage();
    }

    @Override
    public void onFetchRespondentSuccess(JSONObject jsonObj) {
        CGSurveyHelper.getInstance().setSurveyCallback(null);
        isNomalClose = true;
        finish();
    }

    @Override
    public void onFetchRespondentFailure(SMError error) {
        CGSurveyHelper.getInstance().setSurveyCallback(error);

        isNomalClose = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        mError = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
        Log.d("SM_SDK_DEBUG",mError.getDescription());
        onFetchRespondentFailure(mError);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isNomalClose){
            mError = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
            Log.d("SM_SDK_DEBUG",mError.getDescription());
            CGSurveyHelper.getInstance().setSurveyCallback(mError);
        }

    }

    private class SMWebviewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isFinishing() && !isDestroyed() && mProgressDialog != null) {
                mProgressDialog.show();
            }
            URL urlObj = null;
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (urlObj != null && urlObj.getPath() != null && urlObj.getPath().startsWith("/r/embed/sdk_token")) {
                // Grab the token from the response WITHOUT receiving the response
                view.stopLoading();
                view.loadUrl("about:blank");
                mTokenURL = url;
                getToken();

            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isFinishing() && !isDestroyed() && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("surveymonkey.com/r/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivitySafely(SimpleFragmentActivity.this, intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    // LoaderCallbacks
    public RespondentTokenTaskLoader onCreateRespondentTokenTaskLoader(int id, Bundle args) {
        respondentTokenTaskLoader = new RespondentTokenTaskLoader(
                SimpleFragmentActivity.this, mTokenURL, SimpleFragmentActivity.this);
        return respondentTokenTaskLoader;
    }

    public RespondentTaskLoader onCreateRespondentTaskLoader(int id, Bundle args) {
        respondentTaskLoader = new RespondentTaskLoader(
                SimpleFragmentActivity.this, mToken, mMasheryApiKey, SimpleFragmentActivity.this);
        return respondentTaskLoader;
    }

    /**
     * A missing "respondent_token" or "mashery_api_key" is reported as a token error. A null
     * result starts nothing further, and in every case the loader reference is cleared.
     */
    public void onGetRespondentTokenTaskLoadFinished(Loader<JSONObject> loader, JSONObject object) {
        if (object != null) {
            try {
                mToken = object.getString("respondent_token");
                mMasheryApiKey = object.getString("mashery_api_key");
                getLoaderManager().restartLoader(RESPONDENT_LOADER_KEY, null, new android.app.LoaderManager.LoaderCallbacks<JSONObject>() {
                    @Override
                    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                        return onCreateRespondentTaskLoader(id, args);
                    }

                    @Override
                    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                        onGetRespondentTaskLoadFinished(loader, data);
                    }

                    @Override
                    public void onLoaderReset(Loader<JSONObject> loader) {

                    }
                });
            } catch (JSONException e) {
                mError = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_TOKEN, e);
                Log.d("SM_SDK_DEBUG",mError.getDescription());
                handleError(mError);
            }
        }
        respondentTokenTaskLoader = null;
    }

    /**
     * The respondent's "data" object counts as success; if it is absent, a retrieving-response
     * error is reported.
     */
    public void onGetRespondentTaskLoadFinished(Loader<JSONObject> loader, JSONObject object) {
        if (object != null) {
            try {
                JSONObject respondentJSON = object.getJSONObject("data");
                handleRespondent(respondentJSON);

            } catch (JSONException e) {
                mError = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RETRIEVING_RESPONSE, e);
                Log.d("SM_SDK_DEBUG",mError.getDescription());
                handleError(mError);
            }
        }
        respondentTaskLoader = null;
    }

    /**
     * A `ClassCastException` from the listener call falls back to showing the survey-ended
     * overlay.
     */
    private void handleRespondent(JSONObject respondent) {
        try {
            onFetchRespondentSuccess(respondent);
        } catch (ClassCastException ce) {
            Log.d("SM_SDK_DEBUG","SMFeedbackFragmentListener has not been implemented");
            showEndOfSurveyOverlay();
        }
    }

    @Override
    public void handleError(SMError error) {
        try {
            onFetchRespondentFailure(error);
        } catch (ClassCastException ce) {
            Log.d("SM_SDK_DEBUG","SMFeedbackFragmentListener has not been implemented");
            if (error.getErrorCode() == SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED.getValue()) {
                showSurveyClosedOverlay();
            } else {
                showEndOfSurveyOverlay();
            }
        }
    }

    /**
     * Both overlays show their view by name and hide the `WebView`.
     */
    private void showEndOfSurveyOverlay() {
        findViewById(com.caltanix.sdk.utils.ResourceUtils.getId(SimpleFragmentActivity.this, "sm_feedback_survey_ended")).setVisibility(View.VISIBLE);
        findViewById(com.caltanix.sdk.utils.ResourceUtils.getId(SimpleFragmentActivity.this, "sm_feedback_webview")).setVisibility(View.GONE);
    }

    private void showSurveyClosedOverlay() {
        findViewById(com.caltanix.sdk.utils.ResourceUtils.getId(SimpleFragmentActivity.this, "sm_feedback_survey_closed")).setVisibility(View.VISIBLE);
        findViewById(com.caltanix.sdk.utils.ResourceUtils.getId(SimpleFragmentActivity.this, "sm_feedback_webview")).setVisibility(View.GONE);
    }

    /**
     * Restarting under the token id replaces any earlier token load with a new one built from the
     * current `mTokenURL`.
     */
    private void getToken() {
        getLoaderManager().restartLoader(RESPONDENT_TOKEN_LOADER_KEY, null, new android.app.LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                return onCreateRespondentTokenTaskLoader(id, args);
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                onGetRespondentTokenTaskLoadFinished(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        });
    }

    private void initWebView() {
        // JavaScript, DOM storage and new windows are enabled for the survey page, which is read
        // as UTF-8.
        mWebView = findViewById(com.caltanix.sdk.utils.ResourceUtils.getId(SimpleFragmentActivity.this, "sm_feedback_webview"));

        // Enable Javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
    }

    /**
     * Load survey page with webview.
     */
    private void loadSurveyPage() {
        // Enable Javascript
        initWebView();

        mWebView.setWebViewClient(webviewClient);
        mWebView.setWebViewClient(new SMWebviewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // `mURL` was built in `onCreate` before this call.
        mWebView.loadUrl(mURL);
    }

    /**
     * Logs a fixed message, ignores a null intent and otherwise starts the activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Calls that pass `SimpleFragmentActivity.this` pick this more specific overload, which logs
     * its own message before starting.
     */
    public static void startActivitySafely(SimpleFragmentActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/caltanix/sdk/marketing/survey/SimpleFragmentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
