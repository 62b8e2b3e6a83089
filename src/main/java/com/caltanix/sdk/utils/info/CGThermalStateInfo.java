/*
 * Maps the integer thermal status codes 0 to 6 to named constants and back, so a code can be
 * passed around as a plain int and rebuilt with parseThermalStateInfo.
 */
package com.caltanix.sdk.utils.info;

public enum  CGThermalStateInfo {
    THERMAL_STATUS_NONE(0),
    THERMAL_STATUS_LIGHT(1),
    THERMAL_STATUS_MODERATE(2),
    THERMAL_STATUS_SEVERE(3),
    THERMAL_STATUS_CRITICAL(4),
    THERMAL_STATUS_EMERGENCY(5),
    THERMAL_STATUS_SHUTDOWN(6);

    int status = 0;

    CGThermalStateInfo(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Codes outside 0 to 6, such as -1 or 9, fall through to the default branch and return
     * THERMAL_STATUS_NONE, so parsing never fails.
     */
    public static CGThermalStateInfo parseThermalStateInfo(int status) {
        switch (status) {
            case  1: return THERMAL_STATUS_LIGHT;
            case  2: return THERMAL_STATUS_MODERATE;
            case  3: return THERMAL_STATUS_SEVERE;
            case  4: return THERMAL_STATUS_CRITICAL;
            case  5: return THERMAL_STATUS_EMERGENCY;
            case  6: return THERMAL_STATUS_SHUTDOWN;
            case  0:
            default:
                return THERMAL_STATUS_NONE;
        }
    }
}
