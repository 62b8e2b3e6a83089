/*
 * Contract for a replacement source of device and user identifiers, plus the age tag and parental
 * consent setters.
 */
package com.caltanix.sdk.suiteproxy;

public interface MinorPrivacy {
    String getAndroidID();
    String getOsVersion();
    String getDeviceName();
    String getCarrier();
    String getUserAgent();
    String getAdjustId();
    String getGoogleAdId();
    String getFAID();
    String getPushToken();

    void setAgeTag(int ageTag);

    void setParentsAuthorized(int agreePrivacy);
}
