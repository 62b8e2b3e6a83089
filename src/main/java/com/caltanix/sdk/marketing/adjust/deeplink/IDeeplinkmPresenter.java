package com.caltanix.sdk.marketing.adjust.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deep-link side of the adjust helper: short links to share, the payload of the link the game was opened with.
 */
public interface IDeeplinkmPresenter {
    boolean initialize(JSONObject config) throws JSONException;

    void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate);

    void buildShortDynamicLink(ShortDynamicLinkBean bean);

    void shareToMessenger(ShortDynamicLinkBean bean);

    void requestPayload();

    void parseDelayDeeplinkPayload(Uri uri);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
