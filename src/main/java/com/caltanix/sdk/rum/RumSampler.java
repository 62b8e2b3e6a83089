/*
 * Decides whether a RUM event is uploaded. initialize reads an optional sample config, then fixes
 * a per-device sampled-out decision. That decision is saved through LocalStorageUtils together
 * with the rate it was drawn for, so it is reused until the configured rate changes.
 * isEventShouldBeSent lets user, event and service-name lists override that decision per event,
 * and otherwise returns it. Until initialize runs, the constructor defaults apply: rate 1.0, no
 * lists, not sampled out.
 */
package com.caltanix.sdk.rum;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RumSampler {

    /**
     * Shared instance; the constructor is also public, so other instances with their own state can
     * exist.
     */
    private static final RumSampler instance = new RumSampler();

    private static final String LOG_TAG = "RumSampler";

    /**
     * Fraction of devices whose events are kept by default; 1.0 keeps all.
     */
    private double sampleRate;

    /**
     * Null means no list was configured, which isEventShouldBeSent treats as never matching, the
     * same as an empty list.
     */
    private ArrayList<String> eventWhiteList;

    private ArrayList<String> serviceNameWhiteList;

    private ArrayList<String> userWhiteList;

    private ArrayList<String> userBlackList;

    /**
     * Device-level decision computed in initialize; returned whenever no list decides an event.
     */
    private boolean isSampledOut;

    public static RumSampler getInstance() {
        return instance;
    }

    public RumSampler() {
        sampleRate = 1.0;
        eventWhiteList = null;
        serviceNameWhiteList = null;
        userWhiteList = null;
        userBlackList = null;
        isSampledOut = false;
    }

    /**
     * A missing array stays null rather than becoming an empty list; each entry is read with
     * optString.
     */
    private ArrayList<String> convertJSONArrayToArrayList(JSONArray jsonArray) {
        if (null == jsonArray) return null;

        ArrayList<String> listData = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            String value = jsonArray.optString(index);
            if (null == value) continue;

            listData.add(value);
        }

        return listData;
    }

    public void initialize(JSONObject sampleConfig) throws Exception {
        if (null != sampleConfig) {
            // Without sample_rate the previous rate is kept, while all four lists are replaced on
            // every call and become null when absent.
            if (sampleConfig.has("sample_rate")) sampleRate = sampleConfig.optDouble("sample_rate", 1.0);
            eventWhiteList = convertJSONArrayToArrayList(sampleConfig.optJSONArray("event_white_list"));
            serviceNameWhiteList = convertJSONArrayToArrayList(sampleConfig.optJSONArray("service_name_white_list"));
            userWhiteList = convertJSONArrayToArrayList(sampleConfig.optJSONArray("user_white_list"));
            userBlackList = convertJSONArrayToArrayList(sampleConfig.optJSONArray("user_black_list"));
        }

        // Runs even with a null config, so the decision then uses the current rate.
        isSampledOut = isUserSampledOut();
    }

    private static final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";

    private static final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";

    /**
     * Reuses the saved decision while the saved rate matches; otherwise draws a new one and saves
     * both values.
     */
    private boolean isUserSampledOut() {
        boolean isSampledOut = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, false);
        float currentSampleRate = LocalStorageUtils.retrieveFloat(ContextConstantUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, 1.0f);
        // Compares as float because the rate is saved as float. With nothing saved, the stored
        // rate reads as 1.0f, so a rate of 1.0 returns the default false without drawing.
        if (currentSampleRate == (float)sampleRate) return isSampledOut;

        // The scale is 10 to the power of the printed decimal digits, e.g. 0.25 gives 2 digits and
        // a scale of 100.
        int floatingPointPartZoom = calculateDigitsAfterFloatingPoint(sampleRate);
        floatingPointPartZoom = (int)(Math.pow(10, floatingPointPartZoom));

        int random = new Random().nextInt(floatingPointPartZoom);

        // For 0.25, random is 0..99, so random + 1 > 25 samples out 75 of 100 values. For 1.0 the
        // scale is 10 and random + 1 never exceeds 10, so nothing is sampled out.
        isSampledOut = (random + 1) > (sampleRate * floatingPointPartZoom);
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), KEY_RUM_IS_SAMPLED_OUT, isSampledOut);
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), KEY_RUM_SAMPLE_RATE, (float)sampleRate);

        return isSampledOut;
    }

    public boolean isEventShouldBeSent(RumBaseEvent event) {
        // Events lacking attributes or properties skip all lists.
        if (null == event.getAttributes() || null == event.getProperties()) return !isSampledOut;

        JsonObject attributes = event.getAttributes();
        if (attributes != null && !attributes.isJsonNull() && attributes.has("user_id")) {
            JsonElement userIdValue = attributes.get("user_id");
            if (!userIdValue.isJsonNull()) {
                String userId = userIdValue.getAsString();
                // The blacklist is checked first, so a user on both lists is dropped; an empty id
                // never matches either list.
                if (null != userBlackList && !userId.isEmpty() && userBlackList.contains(userId)) return false;
                if (null != userWhiteList && !userId.isEmpty() && userWhiteList.contains(userId)) return true;
            }
        }

        // A listed event name or service name forces sending even on a sampled-out device, but
        // only after both user lists have been checked.
        if (!attributes.isJsonNull() && attributes.has("event")) {
            String eventName = attributes.get("event").getAsString();
            if (null != eventWhiteList && !eventName.isEmpty() && eventWhiteList.contains(eventName)) return true;
        }

        if (!attributes.isJsonNull() && attributes.has("service_name")) {
            JsonElement serviceNameValue = attributes.get("service_name");
            if (null != serviceNameValue && !serviceNameValue.isJsonNull()) {
                String serviceName = serviceNameValue.getAsString();
                if (null != serviceNameWhiteList && !serviceName.isEmpty() && serviceNameWhiteList.contains(serviceName)) return true;
            }
        }

        return !isSampledOut;
    }

    /**
     * Counts characters after the first '.' in Double.toString, e.g. "0.125" gives 3; no '.' gives
     * 0.
     */
    private int calculateDigitsAfterFloatingPoint(double sourceData) {
        String sourceStringData = Double.toString(sourceData);

        int floatingPointIndex = sourceStringData.indexOf('.');
        if (floatingPointIndex < 0) return 0;

        return sourceStringData.length() - floatingPointIndex - 1;
    }

}
