package com.caltanix.sdk.rum;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * where RumStorageSmart sends the RUM events, from the rum config: the url tag and signing key of each
 * channel (normal, payment, anr) and the log endpoint.
 * The payment channel falls back to the normal app; ANR events are sent only when their app is given.
 */
public class RumConfig {
    private final String rumAppid;
    private final String rumAppkey;
    private final String rumEndpoint;
    private final String paymentAppId;
    private final String paymentAppKey;
    private final String anrAppId;
    private final String anrAppKey;

    /**
     * @param config app_tag, app_key, log_agent_url; optional: payment_app_tag, payment_app_key, anr_app_tag, anr_app_key
     */
    public RumConfig(JSONObject config) throws JSONException {
        rumAppid = config.getString("app_tag");
        rumAppkey = config.getString("app_key");
        rumEndpoint = config.getString("log_agent_url");
        String paymentTag = config.optString("payment_app_tag");
        String paymentKey = config.optString("payment_app_key");
        boolean hasPaymentApp = !TextUtils.isEmpty(paymentTag) && !TextUtils.isEmpty(paymentKey);
        paymentAppId = hasPaymentApp ? paymentTag : rumAppid;
        paymentAppKey = hasPaymentApp ? paymentKey : rumAppkey;
        anrAppId = config.optString("anr_app_tag");
        anrAppKey = config.optString("anr_app_key");
    }

    public String getRumAppid() {
        return rumAppid;
    }

    public String getRumAppkey() {
        return rumAppkey;
    }

    public String getRumEndpoint() {
        return rumEndpoint;
    }

    public String getPaymentAppId() {
        return paymentAppId;
    }

    public String getPaymentAppKey() {
        return paymentAppKey;
    }

    public String getAnrAppId() {
        return anrAppId;
    }

    public String getAnrAppKey() {
        return anrAppKey;
    }

    public boolean traceAnrEnable() {
        return !TextUtils.isEmpty(anrAppId) && !TextUtils.isEmpty(anrAppKey);
    }
}
