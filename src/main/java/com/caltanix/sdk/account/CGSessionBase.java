/*
 * Holds the fields of a signed-in account along with its lifecycle state, and stores or wipes them
 * through LocalStorageUtils using the current activity. State moves between Closed, Opened and
 * Active through setState. isOpened is true for Opened and Active, isActive is true only for
 * Active, and save writes the whole object under KEY_ACCOUNT_SESSION only while the state is
 * Active. clear wipes the stored entries under both session keys and the email entry, then empties
 * the identity fields; clearNotContainSessionKey does the same but keeps the session key and the
 * account type.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class CGSessionBase implements Serializable {

    private static final long serialVersionUID = 7421096634182621218L;

    private static final String LOG_TAG = "CGSessionBase";

    /**
     * Also the key CGSession.save writes to; clearNotContainSessionKey wipes it together with
     * KEY_ACCOUNT_SESSION.
     */
    public static final String KEY_SESSION = "session";

    public static final String KEY_ACCOUNT_SESSION = "account_session";

    public static final String KEY_ACCOUNT_SESSION_CN = "account_session_cn";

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
    /**
     * Set by callers to mark a session restored from storage, and reset to false by
     * clearNotContainSessionKey.
     */
    private boolean isFromCache = false;


    /**
     * Neither clear method resets this, so it survives a sign-out on the same object.
     */
    private long firstLoginMillis;

    public enum State {
        Closed,
        Opened,
        Active;
    }

    /**
     * Sessions start Closed; only setState and clearNotContainSessionKey change this field.
     */
    private State state = State.Closed;


    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), KEY_ACCOUNT_SESSION, this);
        }
    }

    /**
     * Runs the partial clear first, which already wipes storage and sets the state to Closed, then
     * drops the two values that the partial clear keeps.
     */
    protected void clear() {
        clearNotContainSessionKey();
        accountType = null;
        sessionKey = null;
    }

    /**
     * Leaves sessionKey, accountType and firstLoginMillis in place. Storage entries are wiped
     * before the fields are reset, so the stored copies are gone even though the key stays in
     * memory.
     */
    public void clearNotContainSessionKey() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_ACCOUNT_SESSION);
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), KEY_SESSION);
        //remove email
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");

        fpid = null;
        expireOn = 0;
        email = null;
        mobile = null;

        csc = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
        state = State.Closed;
    }

    public boolean isActive() {
        // Calls equals on the field, so if setState was given null this throws a
        // NullPointerException.
        return this.state.equals(State.Active);
    }

    public boolean isOpened() {
        return !this.state.equals(State.Closed);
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

    public void setState(State state) {
        this.state = state;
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

    public void setAccountType(CGAccountType accountType) {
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

    public boolean isFromCache() {
        return isFromCache;
    }

    public void setFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    public void setFirstLoginMillis(long timestamp) {
        firstLoginMillis = timestamp;
    }


    public State getState() {
        return this.state;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            // In org.json, putting a null value removes the key, so null fields such as an absent
            // email are left out of the output.
            jsonObject.put("fpid", fpid);
            jsonObject.put("session_key", sessionKey);
            jsonObject.put("email", email);
            jsonObject.put("expire_on", expireOn);
            // A missing account type is sent as "UnKnown" instead of being left out.
            jsonObject.put("account_type", accountType != null ? accountType.name() : "UnKnown");

            jsonObject.put("sns_platform", snsPlatform);
            if (snsId != null) {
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

        return "";
    }

    @Override
    public String toString() {
        // Only fpid, the session key and the expiry appear; after a clear, expireOn prints as 0.
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
    }

}
