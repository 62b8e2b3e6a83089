/*
 * Callback for setAgeInfo, where a null error means the age was stored.
 */
package com.caltanix.sdk.account.ageinfo;

import com.caltanix.sdk.CGError;

public interface SetAgeInfoDelegate {

    void onSetAgeInfoDelegate(CGError error);
}
