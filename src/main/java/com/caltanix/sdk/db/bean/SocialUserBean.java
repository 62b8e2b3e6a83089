/*
 * Holds a social-account user record as an ORMLite row, with a key generated by the database and
 * string columns named after the fields. Setters fill it, and two methods expose the values as
 * JSON: toString returns a string and toJsonObject returns the object itself. Both emit the same
 * six keys, and both leave out socialType.
 */
package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class SocialUserBean implements Serializable {
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * The table is created with a column default of "0", while the Java field itself starts as
     * null until it is set or loaded.
     */
    @DatabaseField(defaultValue = "0")
    private String sid;

    @DatabaseField
    private String picUrl;

    @DatabaseField
    private String socialType;

    @DatabaseField
    private String userName;

    /**
     * currentFpid and fpid are stored as separate columns, and nothing in this class ties one to
     * the other.
     */
    @DatabaseField
    private String currentFpid;

    @DatabaseField
    private String fpid;

    /**
     * ORMLite uses this no-argument constructor when it rebuilds beans from query results.
     */
    public SocialUserBean() {
    }

    public int getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getSid() {
        return sid;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getUserName() {
        return userName;
    }

    public String getFpid() {
        return fpid;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getCurrentFpid() {
        return currentFpid;
    }

    public void setCurrentFpid(String currentFpid) {
        this.currentFpid = currentFpid;
    }

    /**
     * Null fields are omitted from the output, because org.json drops a key whose value is null; a
     * JSONException leaves a partial object that is still returned as a string.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("sid", sid);
            object.put("picUrl", picUrl);
            object.put("userName", userName);
            object.put("currentFpid", currentFpid);
            object.put("fpid", fpid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Unlike toString, a JSONException here makes the method return null rather than the partial
     * object, so callers have to handle a null result.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", id);
            object.put("sid", sid);
            object.put("picUrl", picUrl);
            object.put("userName", userName);
            object.put("currentFpid", currentFpid);
            object.put("fpid", fpid);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
