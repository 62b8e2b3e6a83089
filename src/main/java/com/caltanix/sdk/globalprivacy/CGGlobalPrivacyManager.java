/*
 * Answers the privacy region and policy versions for the player's country, and keeps the version
 * of each policy the player accepted on the device as a single JSON string. fetchPrivacyRegionInfo
 * first waits for CountryInfo's region fetch, then reads the "global_privacy" section of the
 * cached config set, taking the country's entry or, when the country is absent, the "default"
 * entry. Accepted versions live under one local storage key: the setter reads the whole object,
 * changes one name and writes it all back, and the reset wipes the key. Storage calls use the
 * active context from ContextConstantUtils.
 */
package com.caltanix.sdk.globalprivacy;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The privacy region of the player's country with the current versions of that region's policies, from the remote
 * config's "global_privacy" section ({country code or "default": {"region":..,"policies":{name:version}}}), and the
 * version of each policy the player last accepted, kept on the device.
 */
public class CGGlobalPrivacyManager {
    private static final String LOG_TAG = "CGGlobalPrivacyManager";
    private static final String CONFIG_KEY = "global_privacy";
    private static final String ACCEPTED_VERSIONS_KEY = "CG_PRIVACY_ACCEPTED_VERSIONS";

    /**
     * Eagerly created singleton that holds no fields; all its state lives in the config set and
     * local storage.
     */
    private static final CGGlobalPrivacyManager instance = new CGGlobalPrivacyManager();

    private CGGlobalPrivacyManager() {
    }

    public static CGGlobalPrivacyManager getInstance() {
        return instance;
    }

    /**
     * Answers once the config server has told the country: {"country_code","cmp_region","privacy_region","policies"}.
     */
    public void fetchPrivacyRegionInfo(final CountryInfo.CGFetchRegionInfoCallback callback) {
        // The region fetch's own result and error are not passed on; the fetch only fixes the
        // moment when the country code and config are read.
        CountryInfo.getInstance().fetchRegionInfo(new CountryInfo.CGFetchRegionInfoCallback() {
            @Override
            public void onFetchRegionInfo(JSONObject infoDict, CGError error) {
                deliverPrivacyRegionInfo(callback);
            }
        });
    }

    private void deliverPrivacyRegionInfo(CountryInfo.CGFetchRegionInfoCallback callback) {
        JSONObject configSet = ConfigUtils.getConfigSet();
        JSONObject privacyConfig = configSet == null ? null : configSet.optJSONObject(CONFIG_KEY);
        if (privacyConfig == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "fetchPrivacyRegionInfo: no global_privacy in the config");
            callback.onFetchRegionInfo(null, CGError.CGUnConfiguredFPCS);
            return;
        }
        String countryCode = CountryInfo.getInstance().getCountryCode();
        // Example: with "DE" in the section, the "DE" object is used; with "DE" absent, "default"
        // is used. If "DE" is present but its value is not an object, region is null and the error
        // branch runs, with no fallback to default.
        JSONObject region = privacyConfig.has(countryCode) ? privacyConfig.optJSONObject(countryCode) : privacyConfig.optJSONObject("default");
        if (region == null) {
            CGError error = CGError.ErrorUnspecific;
            error.setExtra("no privacy region for country " + countryCode);
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "fetchPrivacyRegionInfo: " + error.toJsonString());
            callback.onFetchRegionInfo(null, error);
            return;
        }
        try {
            JSONObject infoDict = new JSONObject();
            infoDict.put("country_code", countryCode);
            infoDict.put("cmp_region", CountryInfo.getInstance().getCmpRegion());
            // optString yields "" when the region has no "region" key.
            infoDict.put("privacy_region", region.optString("region"));
            JSONObject policies = region.optJSONObject("policies");
            // A region without a policies object still gets an empty object, so callers can read
            // policies without a null check.
            infoDict.put("policies", policies == null ? new JSONObject() : policies);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "fetchPrivacyRegionInfo: " + infoDict);
            callback.onFetchRegionInfo(infoDict, null);
        } catch (JSONException e) {
            CGError error = CGError.ErrorUnspecific;
            error.setExtra(e.getMessage());
            callback.onFetchRegionInfo(null, error);
        }
    }

    /**
     * The version of the policy the player last accepted, 0 when none.
     */
    public int fetchPrivacyShowedVersion(String policyName) {
        // optInt gives 0 when the name is missing or its value is not a number.
        return readAcceptedVersions().optInt(policyName, 0);
    }

    public void setAcceptedPrivacyVersion(String policyName, int version) {
        if (TextUtils.isEmpty(policyName)) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "setAcceptedPrivacyVersion: policy name is empty");
            return;
        }
        // Read-modify-write of the whole object keeps other policies' versions; a stored value
        // that fails to parse is replaced by an object holding only this policy.
        JSONObject versions = readAcceptedVersions();
        try {
            versions.put(policyName, version);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Example: stored {"terms":2} and setAcceptedPrivacyVersion("privacy", 1) save
        // {"terms":2,"privacy":1}.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), ACCEPTED_VERSIONS_KEY, versions.toString());
    }

    public void resetAcceptedPrivacyVersion() {
        // Removes every policy's accepted version at once, so fetchPrivacyShowedVersion then
        // answers 0 for any name.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), ACCEPTED_VERSIONS_KEY);
    }

    private JSONObject readAcceptedVersions() {
        // An empty or unparsable stored value gives an empty object, which callers read as nothing
        // accepted.
        String saved = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), ACCEPTED_VERSIONS_KEY, null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                return new JSONObject(saved);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }
}
