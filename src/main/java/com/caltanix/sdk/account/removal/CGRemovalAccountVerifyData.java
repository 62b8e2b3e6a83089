package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

/**
 * What the player verifies their identity with before an account removal: the account type and the region.
 */
public class CGRemovalAccountVerifyData {
    private CGAccountType accountType;
    private String region;

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String toJsonString() {
        JsonObject object = new JsonObject();
        object.addProperty("account_type", accountType != null ? accountType.name() : null);
        object.addProperty("region", region);
        return object.toString();
    }
}
