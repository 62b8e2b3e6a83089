package com.caltanix.sdk.utils;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's country as the config server (fpcs) reports it, and the consent (CMP) region derived from it.
 */
public class CountryInfo {
    private static final String TAG = "CountryInfo";

    /**
     * Countries where the GDPR consent rules apply: the EEA, the United Kingdom and Switzerland.
     */
    private static final Set<String> CMP_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    public interface CountryCodeListener {
        void onFetchCountryCodeResult(String country);
    }

    public interface CGFetchRegionInfoCallback {
        void onFetchRegionInfo(JSONObject infoDict, CGError error);
    }

    private static final CountryInfo instance = new CountryInfo();

    private CountryCodeListener countryCodeListener;
    private final List<CGFetchRegionInfoCallback> pendingRegionCallbacks = new ArrayList<>();
    private boolean fetched;
    private String countryCode = "";

    private CountryInfo() {
    }

    public static CountryInfo getInstance() {
        return instance;
    }

    public void setCountryCodeListener(CountryCodeListener listener) {
        countryCodeListener = listener;
    }

    /**
     * Takes the result of a config request; an empty code means the server did not know the country.
     */
    public void onFetchCountryCodeResult(String country) {
        List<CGFetchRegionInfoCallback> callbacks;
        synchronized (this) {
            fetched = true;
            countryCode = country == null ? "" : country.toUpperCase(Locale.ROOT);
            callbacks = new ArrayList<>(pendingRegionCallbacks);
            pendingRegionCallbacks.clear();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("[fetchCountryCode] country_code:%s, cmp_region:%s", countryCode, getCmpRegion()));
        if (countryCodeListener != null) {
            countryCodeListener.onFetchCountryCodeResult(countryCode);
        }
        for (CGFetchRegionInfoCallback callback : callbacks) {
            deliverRegionInfo(callback);
        }
    }

    /**
     * Reports the country to the listener now if the config server has answered, else when it answers.
     */
    public void fetchCountryCode() {
        if (fetched && countryCodeListener != null) {
            countryCodeListener.onFetchCountryCodeResult(countryCode);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * "1" when the player is in a GDPR consent region, "0" otherwise or while the country is unknown.
     */
    public String getCmpRegion() {
        return CMP_COUNTRIES.contains(countryCode) ? "1" : "0";
    }

    public void fetchRegionInfo(CGFetchRegionInfoCallback callback) {
        synchronized (this) {
            if (!fetched) {
                pendingRegionCallbacks.add(callback);
                return;
            }
        }
        deliverRegionInfo(callback);
    }

    private void deliverRegionInfo(CGFetchRegionInfoCallback callback) {
        if (TextUtils.isEmpty(countryCode)) {
            CGError error = CGError.ErrorUnspecific;
            error.setExtra("country code unknown");
            callback.onFetchRegionInfo(null, error);
            return;
        }
        try {
            JSONObject infoDict = new JSONObject();
            infoDict.put("country_code", countryCode);
            infoDict.put("cmp_region", getCmpRegion());
            callback.onFetchRegionInfo(infoDict, null);
        } catch (JSONException e) {
            CGError error = CGError.ErrorUnspecific;
            error.setExtra(e.getMessage());
            callback.onFetchRegionInfo(null, error);
        }
    }
}
