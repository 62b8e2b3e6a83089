/*
 * Holds one immutable record of ad revenue: the constructor fixes all eight values. isCorrect
 * decides whether they are complete and usable, and getJSONOBject turns them into JSON keyed by
 * the field names.
 */
package com.caltanix.sdk.advertising;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The revenue of one ad impression, as the game sees it in CGAdDelegate.onAdIncomeNotice
 * and as it is traced (event cg__ad_revdata).
 */
public class AdIncomeData {
    private final String cg_ad_source;
    private final String cg_rit_id;
    private final String cg_id;
    private final String cg_adunit_format;
    private final String cg_network_name;
    private final double cg_amount_usd;
    private final String cg_currency;
    private final String cg_ad_sdk_version;

    public AdIncomeData(String cg_ad_source, String cg_rit_id, String cg_id, String cg_adunit_format, String cg_network_name,
                        double cg_amount_usd, String cg_currency, String cg_ad_sdk_version) {
        this.cg_ad_source = cg_ad_source;
        this.cg_rit_id = cg_rit_id;
        this.cg_id = cg_id;
        this.cg_adunit_format = cg_adunit_format;
        this.cg_network_name = cg_network_name;
        this.cg_amount_usd = cg_amount_usd;
        this.cg_currency = cg_currency;
        this.cg_ad_sdk_version = cg_ad_sdk_version;
    }

    /**
     * Every string must be non-null and non-empty, and the amount must be finite and not negative:
     * 0.0 passes, while -0.01, NaN or infinity fail.
     */
    public boolean isCorrect() {
        return !TextUtils.isEmpty(cg_ad_source) && !TextUtils.isEmpty(cg_rit_id) && !TextUtils.isEmpty(cg_id)
                && !TextUtils.isEmpty(cg_adunit_format) && !TextUtils.isEmpty(cg_network_name)
                && !TextUtils.isEmpty(cg_currency) && !TextUtils.isEmpty(cg_ad_sdk_version)
                && !Double.isNaN(cg_amount_usd) && !Double.isInfinite(cg_amount_usd) && cg_amount_usd >= 0;
    }

    public JSONObject getJSONOBject() {
        JSONObject json = new JSONObject();
        try {
            // A null value removes its key instead of storing null, so a record with a missing
            // field gives a JSON object without that key.
            json.put("cg_ad_source", cg_ad_source);
            json.put("cg_rit_id", cg_rit_id);
            json.put("cg_id", cg_id);
            json.put("cg_adunit_format", cg_adunit_format);
            json.put("cg_network_name", cg_network_name);
            // Android's JSONObject rejects NaN and infinite doubles with a JSONException. Such an
            // amount ends the puts here, so the object lacks the amount and the three keys after
            // it.
            json.put("cg_amount_usd", cg_amount_usd);
            json.put("cg_currency", cg_currency);
            json.put("cg_ad_sdk_version", cg_ad_sdk_version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
