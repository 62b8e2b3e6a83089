/*
 * Keeps one process-wide account session that is restored from local storage when the class loads.
 * The static initializer uses a stored CGSession if the entry under KEY_SESSION holds one, and
 * otherwise starts a fresh Closed session. A restored session becomes Active only when both fpid
 * and the session key are non-empty. Saving and clearing reuse the fields and state handling of
 * CGSessionBase, but save writes under KEY_SESSION instead of the base key, and toJsonString
 * builds the same JSON through the getters.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Storage the account session.
 */
public class CGSession extends CGSessionBase implements Serializable {

    private static final long serialVersionUID = 7421096634182621219L;

    private static final String LOG_TAG = "CGSession";

    private static CGSession instance;

    /**
     * Private, so instances come only from the static initializer; a fresh session is not marked
     * as from cache and starts Closed.
     */
    private CGSession() {
        setFromCache(false);
        setState(State.Closed);
    }

    static {
        Object object = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);// 读取Sdk的Session

        // The instanceof check rejects an entry written by another class under the same key, such
        // as CGSessionOld, which leaves instance null so that a new session is created.
        if (object != null && object instanceof CGSession) {
            instance = (CGSession) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        }
        if (instance == null) {
            instance = new CGSession();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null")
                    .build());
        } else {
            // A restored copy counts as cached only when both identifiers are present; for
            // example, an empty session key gives fromCache false and state Closed even though the
            // object was read back.
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? State.Active : State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance !=null " + instance.isFromCache() + ";" + instance.getState())
                    .build());
        }
    }

    @SuppressWarnings("unused")
    public static CGSession getInstance() {
        return instance;
    }

    @Override
    protected void save() {
        // Only an Active session is written, so a Closed or Opened session never overwrites the
        // stored entry.
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    @Override
    protected void clear() {
        super.clear();
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("fpid", getFpid());
            jsonObject.put("session_key", getSessionKey());
            jsonObject.put("email", getEmail());
            jsonObject.put("expire_on", getExpireOn());
            jsonObject.put("account_type", getAccountType() != null ? getAccountType().name() : "UnKnown");

            jsonObject.put("sns_platform", getSnsPlatform());
            if (getSnsId() != null) {
                // An id like "abc:123" splits into two parts and "123" is sent; an id without a
                // colon is sent whole.
                String[] snsIds = getSnsId().split(":");
                jsonObject.put("sns_id", snsIds.length > 1 ? snsIds[1] : getSnsId());
            }
            jsonObject.put("sns_name", getSnsName());
            if (getSnsAccessToken() != null) {
                jsonObject.put("sns_access_token", getSnsAccessToken());
            }
            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON throws, and callers then get an empty string.
        return "";
    }
}
