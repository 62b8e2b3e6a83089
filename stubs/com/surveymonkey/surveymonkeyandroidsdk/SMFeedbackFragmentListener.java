// Plain stand-in for SurveyMonkey's SMFeedbackFragmentListener (a survey service, not rebuilt): what the survey screen answers, the respondent or the error.
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

public interface SMFeedbackFragmentListener {
    void onFetchRespondentSuccess(JSONObject respondent);

    void onFetchRespondentFailure(SMError error);
}
