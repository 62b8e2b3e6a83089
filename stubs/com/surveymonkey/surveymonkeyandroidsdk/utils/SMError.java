// Plain stand-in for SurveyMonkey's SMError (a survey service, not rebuilt): an error of the survey with its code (the codes CGSurveyHelper maps), domain and description.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

public class SMError {
    public static final String DOMAIN_CLIENT = "SurveyMonkeySDK_ClientError";
    public static final String DOMAIN_SERVER = "SurveyMonkeySDK_ServerError";

    public enum ErrorType {
        ERROR_CODE_TOKEN(1, "Could not retrieve the respondent token"),
        ERROR_CODE_BAD_CONNECTION(2, "Could not connect to SurveyMonkey"),
        ERROR_CODE_RESPONSE_PARSE_FAILED(3, "Could not parse the response"),
        ERROR_CODE_COLLECTOR_CLOSED(4, "The survey's collector is closed"),
        ERROR_CODE_RETRIEVING_RESPONSE(5, "Could not retrieve the respondent"),
        ERROR_CODE_USER_CANCELED(8, "The respondent exited the survey"),
        ERROR_CODE_NONEXISTENT_LINK(9, "The survey link does not exist"),
        ERROR_CODE_INTERNAL_SERVER_ERROR(10, "SurveyMonkey internal server error");

        private final int value;
        private final String description;

        ErrorType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }
    }

    private final String domain;
    private final int errorCode;
    private final String description;

    private SMError(String domain, ErrorType type, Exception cause) {
        this.domain = domain;
        this.errorCode = type.value;
        this.description = cause == null ? type.description : type.description + ": " + cause.getMessage();
    }

    public static SMError sdkClientErrorFromCode(ErrorType type, Exception cause) {
        return new SMError(DOMAIN_CLIENT, type, cause);
    }

    public static SMError sdkServerErrorFromCode(ErrorType type, Exception cause) {
        return new SMError(DOMAIN_SERVER, type, cause);
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
