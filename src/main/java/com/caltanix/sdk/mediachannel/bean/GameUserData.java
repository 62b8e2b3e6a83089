package com.caltanix.sdk.mediachannel.bean;

import com.google.gson.Gson;

/**
 * The game's role data handed to a CN media channel; its JSON form uses the field names as keys.
 */
public class GameUserData {
    private String roleId;
    private String roleName;
    private String lv;
    private String vip;
    private String zoneId;
    private String roleCreateTime;

    public static GameUserData stringToGameUserData(String json) {
        return new Gson().fromJson(json, GameUserData.class);
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }
}
