/*
 * Mutable holder of the current player. setUid, setIsNewUser and the four-argument update fill the
 * SDK account fields, while the six-argument update replaces all of the game role fields at once.
 * reset returns every field to null or false, and toString prints them all.
 */
package com.caltanix.sdk.internal;

/**
 * The current player: the SDK account (uid and its login details) and the game's own role data.
 */
public class UserInfo {
    private String uid;
    private String platformId;
    private String snsId;
    private String email;
    private String createdTs;
    private boolean isNewUser;

    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private boolean isPaidUser;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    /**
     * The account details the passport returns at login.
     */
    public void update(String platformId, String snsId, String email, String createdTs) {
        // These four account fields have no getters in this class; toString is the only place here
        // that reads them.
        this.platformId = platformId;
        this.snsId = snsId;
        this.email = email;
        this.createdTs = createdTs;
    }

    /**
     * The game's role data.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level, String vipLevel,
                       boolean isPaidUser) {
        // All six role fields are replaced together, so passing null for one clears it rather than
        // keeping the old value.
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    public void reset() {
        // Clears account and role data alike, including the new-user and paid flags; nothing
        // survives a reset.
        uid = null;
        platformId = null;
        snsId = null;
        email = null;
        createdTs = null;
        isNewUser = false;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        isPaidUser = false;
    }

    @Override
    public String toString() {
        // Prints every field as is, email included; a null field appears as "null".
        return "UserInfo{uid=" + uid + ", platformId=" + platformId + ", snsId=" + snsId + ", email=" + email
                + ", createdTs=" + createdTs + ", isNewUser=" + isNewUser + ", gameServerId=" + gameServerId
                + ", gameUserId=" + gameUserId + ", gameUserName=" + gameUserName + ", level=" + level
                + ", vipLevel=" + vipLevel + ", isPaidUser=" + isPaidUser + "}";
    }
}
