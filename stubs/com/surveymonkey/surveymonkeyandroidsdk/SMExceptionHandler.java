// Plain stand-in for SurveyMonkey's SMExceptionHandler (a survey service, not rebuilt): takes the errors of the survey's requests.
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

public interface SMExceptionHandler {
    void handleError(SMError error);
}
