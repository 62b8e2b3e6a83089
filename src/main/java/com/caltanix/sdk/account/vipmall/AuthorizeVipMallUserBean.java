package com.caltanix.sdk.account.vipmall;

import com.google.gson.Gson;

/**
 * The game's request to authorize its user in the VIP mall: the game's own user id.
 */
public class AuthorizeVipMallUserBean {
    public String userId;

    public static AuthorizeVipMallUserBean jsonToObject(String json) {
        try {
            return new Gson().fromJson(json, AuthorizeVipMallUserBean.class);
        } catch (Exception e) {
            return null;
        }
    }
}
