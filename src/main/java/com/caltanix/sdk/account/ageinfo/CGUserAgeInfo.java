/*
 * Holds an age tag that is parsed from a JSON message's "ageTag" key and written back as JSON
 * through Gson.
 */
package com.caltanix.sdk.account.ageinfo;

import com.google.gson.Gson;

import org.json.JSONObject;

public class CGUserAgeInfo {
    public int ageTag = 0;

    public static CGUserAgeInfo fromMessage(String message) {
        CGUserAgeInfo ageInfo = new CGUserAgeInfo();
        // Malformed input or a missing key leaves ageTag at 0, which setAgeInfo rejects as
        // invalid.
        try {
            JSONObject data = new JSONObject(message);
            ageInfo.ageTag = data.optInt("ageTag");
        } catch (Exception ex) {

        }
        return ageInfo;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "CGUserAgeInfo{" +
                "ageTag=" + ageTag +
                '}';
    }
}
