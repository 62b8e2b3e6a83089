/*
 * Holds one social account's profile, access token and optional MAC key, and turns them into JSON.
 * toJson gives the full record, and toUserInfoJson gives only display fields. Both start from
 * extraParams when it is set, so a standard field overwrites an extra entry of the same name.
 */
package com.caltanix.sdk.social;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser {

    private String uid;
    private String name;
    private String gender;
    private String email;
    private String pic;
    private String accessToken;
    private String macKey;
    /**
     * When set, it supplies the base entries of both JSON forms.
     */
    private HashMap<String, Object> extraParams;

    public SocialUser(String uid, String pic, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPic() {
        return pic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(String macKey){
        this.macKey = macKey;
    }

    public void setExtraParams(HashMap<String, Object> extraParams){
        // A null argument keeps the previous map rather than clearing it.
        if(extraParams != null){
            this.extraParams = extraParams;
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = null;

        try {
            if (this.extraParams != null){
                jsonObject = new JSONObject(this.extraParams);
            }else{
                jsonObject = new JSONObject();
            }

            // On Android, org.json put with a null value removes the key, so a null uid both drops
            // "uid" and removes any extra entry of that name.
            jsonObject.put("uid", uid);
            jsonObject.put("pic", pic);
            jsonObject.put("name", name);
            jsonObject.put("gender", gender);
            jsonObject.put("email", email);
            jsonObject.put("access_token", accessToken);
            // "mac_key" is written only when setMacKey gave a non-empty value.
            if(!TextUtils.isEmpty(macKey)){
                jsonObject.put("mac_key", macKey);
            }

        } catch (JSONException e) {
            // Callers get null rather than a partial object and must check for it.
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Leaves out uid, email, access token and MAC key, so only the name, picture and gender fields
     * are exposed beside the extra entries.
     */
    public JSONObject toUserInfoJson(){
        JSONObject jsonObject = null;

        try {
            if (this.extraParams != null){
                jsonObject = new JSONObject(this.extraParams);
            }else{
                jsonObject = new JSONObject();
            }

            jsonObject.put("pic", pic);
            jsonObject.put("name", name);
            jsonObject.put("gender", gender);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }
}
