/*
 * Keeps a player's age phase and parental-consent status in step between the passport server,
 * local storage and CGSPrivacyDataManager. setAgeInfo reports an age while none is stored and, on
 * success, saves the server's age_phase and consent_status through setMinorPrivacyInfo.
 * sendAccreditEmail is allowed only while those stored values show age phase 1 without consent.
 * Both require a logged-in user, validate locally before any request, and go through
 * RequestHelper.request, replacing an error code of 0 with a specific CGAccountError.
 * clearMinorPrivacyInfo restores the defaults the readers use, 0 for the age tag and 1 for
 * consent.
 */
package com.caltanix.sdk.account.ageinfo;

import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CGAccountAgeManager {

    private static final String TAG = "CGSAccountAgeManager";

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    public static CGAccountAgeManager getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private final static CGAccountAgeManager instance = new CGAccountAgeManager();
    }

    /**
     * 设置玩家年龄，已设置过则返回错误
     */
    public void setAgeInfo(final CGUserAgeInfo info, final SetAgeInfoDelegate delegate) {
        // Checks run in order: login, then any stored age tag other than 0 blocks a second report,
        // then the argument must carry an ageTag of at least 1, so an ageTag of 0 from a failed
        // parse gets CGErrorInvalidAgeTag.
        LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.reportingAge start %s", info));
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            if (delegate != null) {
                delegate.onSetAgeInfoDelegate(CGError.UserNotLoggedIn);
            }
            return;
        }

        int ageTag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", 0);
        if (ageTag != 0) {
            if (delegate != null) {
                delegate.onSetAgeInfoDelegate(CGAccountError.CGErrorSetAgeTagAlreadySet());
            }
            return;
        }
        if (info == null || info.ageTag < 1) {
            if (delegate != null) {
                delegate.onSetAgeInfoDelegate(CGAccountError.CGErrorInvalidAgeTag());
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "reporting_age");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        // The tag is sent as a decimal string, with fpid identifying the current user.
        params.put("age", String.valueOf(info.ageTag));
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject dataJson) {
                //解析数据，本地保存玩家的年龄阶段信息和同意状态
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.reportingAge onSuccess %s", info.ageTag));
                CGAccountInfo.Compliance compliance = new CGAccountInfo.Compliance();
                // Missing fields default to age phase 0 and consent 1, the same values
                // clearMinorPrivacyInfo writes.
                compliance.setAgePhase(dataJson.optInt("age_phase", 0));
                compliance.setConsentStatus(dataJson.optInt("consent_status", 1));
                setMinorPrivacyInfo(compliance);
                if (delegate != null) {
                    delegate.onSetAgeInfoDelegate(null);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.reportingAge onError:%s", error.toJsonString()));
                // Only a code of 0 is swapped for CGErrorSetAgeTagFailed; other errors pass
                // through unchanged, and stored values stay untouched, so setAgeInfo can be tried
                // again.
                if (error.getErrCode() == 0) {
                    error = CGAccountError.CGErrorSetAgeTagFailed();
                    if (delegate != null) {
                        delegate.onSetAgeInfoDelegate(error);
                    }
                } else {
                    if (delegate != null) {
                        delegate.onSetAgeInfoDelegate(error);
                    }
                }
            }

        });
    }

    /**
     * 发送家长授权邮件
     */
    public void sendAccreditEmail(final String guardianEmail, final CallbackWithError callback) {
        LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.sendAccreditEmail start %s", guardianEmail));
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            if (callback != null) {
                callback.callbackWithError(CGError.UserNotLoggedIn);
            }
            return;
        }
        // Patterns.EMAIL_ADDRESS must match the whole string; null is rejected before matching.
        if (guardianEmail == null || !Patterns.EMAIL_ADDRESS.matcher(guardianEmail).matches()) {
            if (callback != null) {
                callback.callbackWithError(CGError.WrongEmail);
            }
            return;
        }

        int ageCode = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", 0);
        int authorized = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", 1);
        // Stored tag 1 with consent 0 proceeds, while tag 2, or tag 1 with the default consent 1,
        // is refused; with nothing stored, the defaults 0 and 1 also refuse it.
        if (ageCode != 1 || authorized == 1) {
            if (callback != null) {
                callback.callbackWithError(CGAccountError.CGErrorSendParentsAuthEmailNotAllowed());
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "send_accredit_email");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        // language_code is the bare language code from the default locale, separate from the "l"
        // entry RequestHelper adds.
        params.put("language_code", Locale.getDefault().getLanguage());
        params.put("guardian_email", guardianEmail);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject dataJson) {
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.sendAccreditEmail onSuccess %s", guardianEmail));
                if (callback != null) {
                    callback.callbackWithError(null);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,String.format("CGSAccountAgeManager.sendAccreditEmail onError:%s", error.toJsonString()));
                // As in setAgeInfo, only a zero code is replaced, here by
                // CGErrorSendParentsAuthEmailFailed; success changes no stored state.
                if (error.getErrCode() == 0) {
                    error = CGAccountError.CGErrorSendParentsAuthEmailFailed();
                }
                if (callback != null) {
                    callback.callbackWithError(error);
                }
            }

        });
    }

    /**
     * 本地保存玩家的年龄阶段信息和同意状态
     */
    public void setMinorPrivacyInfo(CGAccountInfo.Compliance compliance) {
        // A null compliance is ignored; otherwise both values go to local storage and to
        // CGSPrivacyDataManager, so later checks here and the privacy manager see the same state.
        if (compliance != null) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", compliance.getAgePhase());
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", compliance.getConsentStatus());
            CGSPrivacyDataManager.getInstance().setAgeTag(compliance.getAgePhase());
            CGSPrivacyDataManager.getInstance().setParentsAuthorized(compliance.getConsentStatus());
        }
    }

    /**
     * 清空玩家的年龄信息和同意状态
     */
    public void clearMinorPrivacyInfo() {
        // After this reset setAgeInfo is accepted again and sendAccreditEmail is refused.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", 0);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", 1);
        CGSPrivacyDataManager.getInstance().setAgeTag(0);
        CGSPrivacyDataManager.getInstance().setParentsAuthorized(1);
    }
}
