/*
 * Serves device and user identifiers from one shared instance. While no MinorPrivacy delegate is
 * set, it reads them directly from device, system and stored key-value helpers; once one is set,
 * every call is forwarded to that delegate. The delegate check runs on each call, so setting or
 * clearing it switches the source immediately. The two ad ids are looked up by reflection and
 * cached in public fields, but only on the direct path. The age and parental setters do nothing
 * until a delegate exists.
 */
package com.caltanix.sdk.suiteproxy;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

public class CGSPrivacyDataManager implements MinorPrivacy {
    public String adjustId;
    public String googlePlayAdId;

    /**
     * Null selects the direct path; any non-null value takes over all eleven interface methods.
     */
    private MinorPrivacy minorPrivacy;

    public void setMinorPrivacy(MinorPrivacy minorPrivacy) {
        this.minorPrivacy = minorPrivacy;
    }

    private CGSPrivacyDataManager() {
    }

    /**
     * Created eagerly at class load, so getInstance never returns null, and all callers share the
     * same delegate and cached ids.
     */
    private static final CGSPrivacyDataManager instance = new CGSPrivacyDataManager();

    public static CGSPrivacyDataManager getInstance() {
        return instance;
    }

    @Override
    public String getAndroidID() {
        if (minorPrivacy == null) {
            return DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
        } else {
            return minorPrivacy.getAndroidID();
        }
    }

    @Override
    public String getOsVersion() {
        if (minorPrivacy == null) {
            return DeviceUtils.getOsVersion();
        } else {
            return minorPrivacy.getOsVersion();
        }
    }

    @Override
    public String getDeviceName() {
        if (minorPrivacy == null) {
            return DeviceUtils.getDeviceName();
        } else {
            return minorPrivacy.getDeviceName();
        }
    }

    @Override
    public String getCarrier() {
        if (minorPrivacy == null) {
            return SystemUtil.getCarryName();
        } else {
            return minorPrivacy.getCarrier();
        }
    }

    @Override
    public String getUserAgent() {
        if (minorPrivacy == null) {
            return SystemUtil.getWebAgent();
        } else {
            return minorPrivacy.getUserAgent();
        }
    }

    @Override
    public String getAdjustId() {
        if (minorPrivacy == null) {
            // A null or empty cache triggers a fresh reflective lookup, so an empty result is
            // retried on the next call rather than kept. A value cached here survives a later
            // switch to a delegate and is reused if the delegate is cleared again.
            if (TextUtils.isEmpty(adjustId)) {
                adjustId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "getAdjustId", null, new Object[0]);
            }
            return adjustId;
        } else {
            return minorPrivacy.getAdjustId();
        }
    }

    @Override
    public String getGoogleAdId() {
        if (minorPrivacy == null) {
            if (TextUtils.isEmpty(googlePlayAdId)) {
                googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
            }
            return googlePlayAdId;
        } else {
            return minorPrivacy.getGoogleAdId();
        }
    }

    @Override
    public String getFAID() {
        if (minorPrivacy == null) {
            return (String) ContextConstantUtils.getNormalKV("cg_faid");
        } else {
            return minorPrivacy.getFAID();
        }
    }

    @Override
    public String getPushToken() {
        if (minorPrivacy == null) {
            return (String) ContextConstantUtils.getNormalKV("CGSDK_push_token");
        } else {
            return minorPrivacy.getPushToken();
        }
    }

    @Override
    public void setAgeTag(int ageTag) {
        if (minorPrivacy == null) return;
        minorPrivacy.setAgeTag(ageTag);
    }

    @Override
    public void setParentsAuthorized(int agreePrivacy) {
        if (minorPrivacy == null) return;
        minorPrivacy.setParentsAuthorized(agreePrivacy);
    }
}
