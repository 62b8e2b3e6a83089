package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.google.gson.JsonObject;

/**
 * The outcome of one account removal request: whose account, its deletion state and the error, if any.
 */
public class AccountRemovalBean {
    public String fpid;
    public CGAccountRemoveGeneralStatus accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
    public int accountRemoveStatus = -99;
    public CGError error;

    public String toJsonString() {
        JsonObject object = new JsonObject();
        object.addProperty("fpid", fpid);
        object.addProperty("account_remove_general_status", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
        object.addProperty("account_remove_status", accountRemoveStatus);
        if (error != null) {
            object.addProperty("error", error.toJsonString());
        }
        return object.toString();
    }
}
