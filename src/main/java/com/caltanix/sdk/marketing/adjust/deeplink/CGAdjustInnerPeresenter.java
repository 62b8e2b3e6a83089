/*
 * Connects Adjust deep-link features to the shared short-link manager and reports them through a
 * delegate. initialize reads the base deeplink and registers this object to receive payloads from
 * "<deeplink>/params". Payloads come back through OnPayLoadResult and are kept in a static cache,
 * so setAdjustDeepLinkDelegate can replay one that arrived before any delegate was set.
 * buildShortDynamicLink and shareToMessenger both go through postDeeplinkAndShare, which needs a
 * logged-in user and builds a CGSLAdjustConfig. The Messenger path then reports BI events and
 * opens Messenger with an ACTION_SEND intent, and onActivityResult completes that flow.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLAdjustConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the presenter and the payload handler; initialize passes this same instance to the
 * short-link manager as the handler.
 */
public class CGAdjustInnerPeresenter implements ICGPayLoadResultHandler, IDeeplinkmPresenter {

    private static final String LOG_TAG = "CGAdjustInnerPeresenter";

    public static final String ADJUST_DEEPLINK_QA = "[adjust_deeplink-QA]";
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    /**
     * Static, so it is shared by every instance. It starts as "", holds the last Adjust payload
     * (null after an error), and is set to null once replayed to a delegate; TextUtils.isEmpty
     * treats both "" and null as nothing to replay.
     */
    private static String payloadCache = "";
    private CGAdjustHelper.AdjustDeepLinkDelegate delegate;
    /**
     * Stays "" when initialize gets no "deeplink" key; in that case no payload handler is
     * registered, and short links are still built with this empty value.
     */
    private String mDeeplink = "";
    /**
     * Set only at the end of initialize, whether or not a deeplink was found; requestPayload
     * checks it.
     */
    private boolean ismoduleInitialized = false;

    @Override
    public boolean initialize(JSONObject data) throws JSONException {
        reportToRum(data.toString());
        // The has() check skips getString for a missing key, so the previous value of mDeeplink is
        // kept instead of failing.
        if (data.has("deeplink"))
            mDeeplink = data.getString("deeplink");

        if (!TextUtils.isEmpty(mDeeplink)) {
            // For example, a deeplink "d" gives the payload request URL "d/params".
            String payloadRequestUrl = mDeeplink + "/params";
            CGShortLinkMonitorPayloadConfig itemConfig = new CGShortLinkMonitorPayloadConfig.Builder()
                    .type(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)
                    .requestUrl(payloadRequestUrl)
                    .build();
            CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(itemConfig, this);
            reportToRum(String.format("setDelegateMonitorPayloadWithConfig build PayloadConfig %s,payloadCache %s", itemConfig.toString(), payloadCache));
        }
        // Reached even with an empty deeplink, so requestPayload will call the manager even though
        // no Adjust handler was registered here.
        ismoduleInitialized = true;
        return true;
    }

    private void reportToRum(String logs) {
        reportToRum(logs, null, null);
    }

    private void reportToRum(String logs, CGError error) {
        reportToRum(logs, null, error);
    }

    /**
     * Every log line gets the QA prefix. A non-null error raises the level from d to e, appends
     * the error JSON and sets the error code; eventParams is attached only when it is non-empty.
     */
    private void reportToRum(String logs, String eventParams, CGError error) {
        logs =  ADJUST_DEEPLINK_QA + logs;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder normalReportLogBuilder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADJUST_MODULE)
                .logType(CGLog.LogType.rum);
        if (error != null) {
            logs += ", error:" + error.toJsonString();
            logLevel = CGLog.LogLevel.e;
            normalReportLogBuilder.errorCode(error.getErrCode());
        }
        if (!TextUtils.isEmpty(eventParams)) {
            normalReportLogBuilder.eventParams(eventParams);
        }
        normalReportLogBuilder.logLevel(logLevel).logs(logs);
        LogUtil.terminal(normalReportLogBuilder.build());
    }


    @Override
    public void buildShortDynamicLink(final ShortDynamicLinkBean bean) {
        reportToRum("buildShortDynamicLink start");
        // A null bean is reported through OnShareToMessengerCallback, not
        // OnBuildShortLinkCallback, before returning.
        if (bean == null) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.MissingRequiredParams);
            }
            reportToRum("buildShortDynamicLink start fail，bean is null", CGError.MissingRequiredParams);
            return;
        }

        // The scene goes into CGSLAdjustConfig through setScene; "normal" marks a plain link, and
        // shareToMessenger uses "messenger".
        bean.setScene("normal");
        reportToRum(String.format("final build params %s", bean.toJsonString()));

        postDeeplinkAndShare(mDeeplink, bean, new ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String sharedUrl) {
                reportToRum(String.format("buildShortDynamicLink onShareToMessageSuccess build shortLink %s", sharedUrl));
                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(sharedUrl,null);
                }
            }

            @Override
            public void onShareToMessageFail(CGError error) {
                reportToRum(String.format("buildShortDynamicLink onShareToMessageFail build bean %s", bean.toJsonString()), error);
                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(null,error);
                }
            }
        });
    }

    @Override
    public void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate) {
        this.delegate = delegate;
        reportToRum("setAdjustDeepLinkDelegate success");
        // Replays a cached payload once, with no error, then sets the cache to null so a later
        // delegate does not get it again.
        if (this.delegate != null && !TextUtils.isEmpty(payloadCache)) {
            this.delegate.OnRequestPayloadCallback(payloadCache, null);
            payloadCache = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(LOG_TAG, "requestCode" + requestCode + "resultCode"+resultCode);
        // Only the Adjust Messenger request code is handled and resultCode is ignored; the
        // delegate always gets a null error, and other request codes do nothing.
        switch (requestCode) {
            // request code used when launching Messenger for sharing
            case ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST:
                reportToRum("OnShareToMessengerCallback type is unknown");
                if (delegate != null) {
                    delegate.OnShareToMessengerCallback(null);
                }
                break;
            default:
        }
    }

    @Override
    public void requestPayload() {
        reportToRum(" start requestPayload");
        // Before initialize the delegate gets an empty payload right away and no request is made.
        if (!ismoduleInitialized) {
            if (delegate != null) {
                delegate.OnRequestPayloadCallback("", null);
            }
            return;
        }

        // This call returns nothing here; this class receives payloads only through
        // OnPayLoadResult, the ICGPayLoadResultHandler method of the instance registered in
        // initialize.
        CGShortLinkManager.getInstance().getPayloadWithCache(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
    }

    @Override
    public void parseDelayDeeplinkPayload(Uri uri) {
        reportToRum(" start parseDelayDeeplinkPayload request ");
        CGShortLinkManager.getInstance().parseDelayDeeplinkPayload(uri);
    }

    @Override
    public void shareToMessenger(final ShortDynamicLinkBean bean) {
        reportToRum(" start shareToMessenger request ");
        if (bean == null) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.MissingRequiredParams);
            }
            return;
        }

        bean.setScene("messenger");

        reportToRum(" shareToMessenger bean " + bean.toJsonString());

        postDeeplinkAndShare(mDeeplink, bean, new ShareToMessageCallback() {
            @Override
            public void onShareToMessageSuccess(String shortLink) {
                reportToRum(String.format("shareToMessenger onShareToMessageSuccess bean %s,shortLink:%s", bean.toJsonString(),shortLink));
                // The token is the last path segment of the link. For example, "a/b/XYZ" splits to
                // ["a","b","XYZ"], giving "XYZ"; split drops trailing empty strings, so "a/b/"
                // gives "b".
                String[] arrShortLinkStr = shortLink.split("/");
                String token = arrShortLinkStr[arrShortLinkStr.length - 1];
                JsonObject reportBiObj = new JsonObject();
                reportBiObj.addProperty("token", token);
                reportBiObj.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
                // Null campaign, adgroup and creative values become "" in the redeem_shortLink
                // event.
                reportBiObj.addProperty("campaign", bean.getCampaign() == null ? "" : bean.getCampaign());
                reportBiObj.addProperty("adgroup", bean.getAdgroup() == null ? "" : bean.getAdgroup());
                reportBiObj.addProperty("creative", bean.getCreative() == null ? "" : bean.getCreative());
                CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.redeem_shortLink.name(), BiSingleEventName.redeem_shortLink, reportBiObj.toString());
                // Passes the current delegate field, which is read when the link callback runs,
                // not when shareToMessenger was called.
                shareToMessenger(shortLink, MESSENGER_PACKAGE_NAME, token, delegate,bean);
            }

            @Override
            public void onShareToMessageFail(CGError error) {
                reportToRum(String.format("shareToMessenger onShareToMessageSuccess bean %s", bean.toJsonString()), error);
                if (delegate != null) {
                    delegate.OnShareToMessengerCallback(error);
                }
            }
        });
    }


    private void postDeeplinkAndShare(String deeplink, final ShortDynamicLinkBean bean, final ShareToMessageCallback callback) {
        reportToRum("postDeeplinkAndShare start request");
        String senderId = ContextConstantUtils.getCurrentUser().getUid();
        // An empty uid (null or "") fails with UserNotLoggedIn before any config is built.
        if (TextUtils.isEmpty(senderId)) {
            if (callback != null) {
                callback.onShareToMessageFail(CGError.UserNotLoggedIn);
            }
            reportToRum("postDeeplinkAndShare User Not Logged In", CGError.UserNotLoggedIn);
            return;
        }

        CGSLAdjustConfig config = new CGSLAdjustConfig.Builder(deeplink)
                .setAdgroup(bean.getAdgroup()).setCampaign(bean.getCampaign())
                .setCreative(bean.getCreative()).senderId(senderId)
                .setAppId(CGBi.getAppTag()).setDataVersion(CGBi.getDataVersion())
                .setPayload(bean.getPayload()).setScene(bean.getScene())
                .setGameId(ContextConstantUtils.getGameId())
                .setTrackerAndroid(bean.getTrackingCodeAndroid())
                .setTrackerIOS(bean.getTrackingCodeIOS())
                .build();
        StringBuilder stringBuilder = new StringBuilder();
        // isAvailable writes its details into stringBuilder, and that text becomes the extra on
        // the MissingRequiredParams error passed to the callback.
        if (!config.isAvailable(stringBuilder)) {
            CGError CGError = com.caltanix.sdk.CGError.MissingRequiredParams;
            CGError.setExtra(stringBuilder.toString());
            callback.onShareToMessageFail(CGError);
            return;
        }

        CGShortLinkManager.getInstance().buildShortLinkWithConfig(config, new ICGBuildShortLinkResultHandler() {
            @Override
            public void OnBuildShortLinkResult(CGError error, String shareLink) {
                // An error always takes priority. Success is reported only for a non-empty link,
                // so a null error with an empty link calls neither callback method.
                if (error != null) {
                    callback.onShareToMessageFail(error);
                    return;
                }

                if (!TextUtils.isEmpty(shareLink)) {
                    reportToRum("postDeeplinkAndShare shortlink:" + shareLink);
                    if (callback != null)
                        callback.onShareToMessageSuccess(shareLink);
                }
            }
        });
    }


    private void shareToMessenger(String shareLink, String type, String token, CGAdjustHelper.AdjustDeepLinkDelegate delegate,ShortDynamicLinkBean bean) {
        // type holds a package name here; when that app is not installed the delegate gets
        // AppNotInStalled and no intent is built.
        if (!SystemUtil.isAppInstall(type)) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.AppNotInStalled);
            }
            reportToRum("FailedTo isContainPackName is false,dont have messenger",null,CGError.AppNotInStalled);
            return;
        }

        Activity activity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent();
        // The share_shortlink event is sent before the intent starts, so it is recorded even if
        // startActivityForResult then throws.
        JsonObject reportBiObj = new JsonObject();
        reportBiObj.addProperty("token", token);
        reportBiObj.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
        reportBiObj.addProperty("campaign", bean.getCampaign() == null ? "" : bean.getCampaign());
        reportBiObj.addProperty("adgroup", bean.getAdgroup() == null ? "" : bean.getAdgroup());
        reportBiObj.addProperty("creative", bean.getCreative() == null ? "" : bean.getCreative());
        CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.share_shortlink.name(), BiSingleEventName.share_shortlink, reportBiObj.toString());
        reportToRum("shareToMessenger success");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareLink);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage limits the send intent to Messenger rather than showing a chooser.
        intent.setPackage(MESSENGER_PACKAGE_NAME);
        try {
            // Uses the request code that onActivityResult matches. Any exception from the launch,
            // including a null current activity, is turned into OpenAppFailed.
            activity.startActivityForResult(intent, ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST);
        } catch (Exception e) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.OpenAppFailed);
            }
            reportToRum("startActivityForResult fail",null,CGError.OpenAppFailed);
        }
    }

    /**
     * Internal result channel for postDeeplinkAndShare; on success it receives the built short
     * link.
     */
    interface ShareToMessageCallback {
        void onShareToMessageSuccess(String shortLink);
        void onShareToMessageFail(CGError error);
    }

    @Override
    public void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type) {
        if(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust == type) {
            payloadCache = payload;
            if(delegate == null)
                return;
            if (error != null) {
                reportToRum("Adjust OnPayLoadResult payload fail", error);
                delegate.OnRequestPayloadCallback(null, error);
                return;
            }
            reportToRum("Adjust OnPayLoadResult payload"+payload);
            delegate.OnRequestPayloadCallback(payload, null);
        }
        // VipMall payloads are handed by reflection to setVipMallPayload on the named class, empty
        // ones are dropped, and every other type is ignored.
        if(CGBuildShortLinkType.CGBuildShortLinkTypeVipMall == type && !TextUtils.isEmpty(payload)) {
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.account.vipmall.CGVipMallManager",
                    "setVipMallPayload", new Class[]{String.class}, new Object[]{payload});
            reportToRum("Adjust CGBuildShortLinkTypeVipMall payload"+payload);
        }
    }
}
