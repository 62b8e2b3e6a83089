/*
 * String keys and method names for account requests, grouped into nested holders for parameter
 * keys and method names, plus top-level keys for common request fields; it holds only constants
 * and no state.
 */
package com.caltanix.sdk.account.constant;

public class ConstantAccountUtils {
    public static class Key {
        public static final String AGE = "age";
        public static final String LANGUAGE_CODE = "language_code";
        public static final String GUARDIAN_EMAIL = "guardian_email";
    }

    public static class Method {
        public static final String REPORTING_AGE = "reporting_age";
        public static final String SEND_ACCREDIT_EMAIL = "send_accredit_email";

    }
    public static final String GAME_ID = "game_id";
    public static final String FPID = "fpid";
    public static final String SESSION_ID = "session_id";
    public static final String COUNTRY_CODE = "country_code";
    public static final String STATUS = "status";
}
