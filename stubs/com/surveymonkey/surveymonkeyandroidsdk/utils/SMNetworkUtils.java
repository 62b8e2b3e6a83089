// Plain stand-in for SurveyMonkey's SMNetworkUtils (a survey service, not rebuilt): the survey page's URL for a collector hash, with the custom variables as query parameters.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import android.net.Uri;

import java.util.Iterator;

import org.json.JSONObject;

public class SMNetworkUtils {
    public static final String SURVEY_URL = "https://www.surveymonkey.com/r/";

    public static String buildURL(String collectorHash, JSONObject customVariables) {
        Uri.Builder builder = Uri.parse(SURVEY_URL + collectorHash).buildUpon().appendQueryParameter("sm_sdk", "android");
        if (customVariables != null) {
            Iterator<String> keys = customVariables.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.appendQueryParameter(key, customVariables.optString(key));
            }
        }
        return builder.build().toString();
    }
}
