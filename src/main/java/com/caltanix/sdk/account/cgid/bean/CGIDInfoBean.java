package com.caltanix.sdk.account.cgid.bean;

import com.google.gson.Gson;

/**
 * The CGID profile of the logged in player (cgid_info of the CGID server and web pages).
 */
public class CGIDInfoBean {
    public String cgid;
    public String nick_name;
    public String avatar_id;
    public String background_id;
    public boolean is_vip;
    public String email;

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
