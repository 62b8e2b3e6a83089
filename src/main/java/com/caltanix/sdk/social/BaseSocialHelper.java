package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONObject;

/**
 * A platform of the social module (facebook, google, ...), loaded by name from the module's "adapters"
 * and initialized with the config under its name. The callbacks do nothing unless the helper overrides them.
 */
public abstract class BaseSocialHelper {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;
    protected final CGLogUtil mLogUtil = new CGLogUtil(CGSocial.SOCIAL_MODULE, getClass().getSimpleName());

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * Signs the player in on the platform; the callback gets the user's {@link SocialUser#toJson()}.
     */
    public abstract void login(CGCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    /**
     * Hands the signed-in user's {@link SocialUser#toJson()} to the callback again.
     */
    public abstract void userUpdate(CGCallback callback);

    public abstract String getPlatformName();

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }
}
