/*
 * Keeps a process-wide session singleton restored from the same "session" storage key as
 * CGSession, but this class has no lifecycle state. The static initializer uses a stored
 * CGSessionOld when the entry is of that type, and otherwise creates an empty one. It marks the
 * session as from cache only when both fpid and the session key are non-empty. Because isActive
 * always returns true, save writes on every call, and clear wipes the stored entry and the email
 * entry before nulling the fields. The JSON and string views match those of CGSessionBase.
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

public class CGSessionOld implements Serializable {

    /**
     * Same value as the serialVersionUID in CGSession, but the two are distinct classes, so a
     * stored object of one fails the other's instanceof check.
     */
    private static final long serialVersionUID = 7421096634182621219L;

    private static final String LOG_TAG = "CGSessionOld";

    /**
     * Same string as CGSessionBase.KEY_SESSION, so both singletons read and wipe one shared
     * storage entry.
     */
    private static final String KEY_SESSION = "session";

    private static CGSessionOld instance;

    /**
     * Package-private and not held in any field; setState accepts a value but stores nothing.
     */
    enum State {
        Closed,
        Opened,
        Active;
    }

    private String fpid;
    private String sessionKey;
    private long expireOn;
    private String email;
    private String mobile;

    private String csc;
    private CGAccountType accountType;

    private String snsPlatform;
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    private boolean isFromCache = false;


    private long firstLoginMillis;

    static {
        Object object = LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);

        if (object != null && object instanceof CGSessionOld) {
            instance = (CGSessionOld) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        }
        if (instance == null) {
            instance = new CGSessionOld();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("instance =null")
                    .build());
        } else {
            // Unlike CGSession, no state is derived here; only the cache flag is set. For example,
            // a restored object with an fpid but no session key gets false.
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid) && !TextUtils.isEmpty(instance.sessionKey);
        }
    }

    public static CGSessionOld getInstance() {
        return instance;
    }

    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    /**
     * Storage is wiped before the fields are nulled. firstLoginMillis is not reset and stays
     * readable through its getter.
     */
    protected void clear() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);

        //remove email
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");

        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        mobile = null;

        csc = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
    }

    /**
     * Always true here, so the guard in save passes on every call.
     */
    protected boolean isActive() {
        return true;
    }

    /**
     * Also always true, whatever has been cleared.
     */
    protected boolean isOpened() {
        return true;
    }

    /**
     * The argument is ignored, so calls leave the object unchanged.
     */
    public void setState(State state) {

    }

    public String getFpid() {
        return this.fpid;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return this.email;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getCsc() {
        return this.csc;
    }

    public String getSnsPlatform() {
        return this.snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    /**
     * This class has no setter for it, so it keeps the value it had when deserialized, or 0 for a
     * new instance.
     */
    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public long getExpireOn() {
        return this.expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    //Accessors
    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    /**
     * Protected, unlike the other setters, so only subclasses and classes in this package can set
     * the type.
     */
    protected void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    @Override
    public String toString() {
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("fpid", fpid);
            jsonObject.put("session_key", sessionKey);
            jsonObject.put("email", email);
            jsonObject.put("expire_on", expireOn);
            // A null type is sent as "UnKnown".
            jsonObject.put("account_type", accountType != null ? accountType.name() : "UnKnown");

            jsonObject.put("sns_platform", snsPlatform);
            if (snsId != null) {
                // Keeps the second colon-separated part; for example, "a:b:c" gives "b", and an id
                // with no colon is sent unchanged.
                String[] snsIds = snsId.split(":");
                jsonObject.put("sns_id", snsIds.length > 1 ? snsIds[1] : snsId);
            }
            jsonObject.put("sns_name", snsName);
            if (snsAccessToken != null) {
                jsonObject.put("sns_access_token", snsAccessToken);
            }
            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns an empty string only when building the JSON throws.
        return "";
    }


}
