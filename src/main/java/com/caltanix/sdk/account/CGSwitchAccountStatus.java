package com.caltanix.sdk.account;

/**
 * What the game should do after loginWithPGSPrior compared the Play Games player with the logged in account.
 */
public enum CGSwitchAccountStatus {
    NEED_SHOW_LOGIN_UI(0),
    SHOULD_LOGIN_CACHE(1),
    USER_CHOOSE_SWITCH_PGS(2),
    PCG_CONFLICT_SHOULD_LOGIN_CACHE(3);

    private final int id;

    CGSwitchAccountStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
