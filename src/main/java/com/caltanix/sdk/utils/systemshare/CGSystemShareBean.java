/*
 * Holds a share request made of a type and a content string, and converts it to and from JSON with
 * Gson.
 */
package com.caltanix.sdk.utils.systemshare;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class CGSystemShareBean{

    public String content ;
    public CGSystemShareBean.CGSystemShareType shareType;

    public CGSystemShareBean(CGSystemShareBean.CGSystemShareType shareType,String content){
        this.shareType = shareType;
        this.content = content;
    }

    public enum CGSystemShareType {
        /**
         * The type string is the MIME pattern passed to the system share call.
         */
        Image("image/*");
        final String type ;
        CGSystemShareType(String type){
            this.type = type;
        }
    }

    /**
     * Gson fills the public fields by name and reads the enum by constant name. So ToJsonString
     * output such as {"content":"/a.png","shareType":"Image"} parses back to the same values.
     */
    public static CGSystemShareBean fromJsonString(String json) {
        return new Gson().fromJson(json, CGSystemShareBean.class);
    }
    /**
     * Empty or null content is left out of the JSON. shareType must be non-null, because toString
     * is called on it.
     */
    public String ToJsonString(){
        JsonObject jsonObject = new JsonObject();
        if (!TextUtils.isEmpty(content)){
            jsonObject.addProperty("content", content);
        }
        jsonObject.addProperty("shareType", shareType.toString());
        return jsonObject.toString();
    }
}
