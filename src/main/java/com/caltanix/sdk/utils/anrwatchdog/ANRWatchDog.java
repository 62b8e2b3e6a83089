package com.caltanix.sdk.utils.anrwatchdog;

/**
 * The ANR watchdog's settings, from the remote config ("config" of the project), that CGSdk saves in local storage.
 */
public class ANRWatchDog {
    /** boolean: whether the watchdog runs */
    public static final String KEY_ISOPENANRWATCHDOG = "is_open_anr_watchdog";
    /** int, ms: how long the watchdog watches */
    public static final String KEY_DURATION = "anr_duration";
    /** int, ms: how long the main thread may stay blocked before it counts as an ANR */
    public static final String KEY_TIMEOUTINTERVAL = "anr_timeout_interval";
}
