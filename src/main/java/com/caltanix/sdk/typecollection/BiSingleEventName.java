/*
 * Enum that gives each single-event name a tag string and a key string, read through getTag and
 * getKey. Several constants share one tag and key pair, and then only the constant's name tells
 * them apart.
 */
package com.caltanix.sdk.typecollection;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * BI Single Event Name
 */
public enum  BiSingleEventName implements Proguard {

    /**
     * BI Event Collection
     */
    sdk_collection("sdk.data.eventcollection","80d10d6b678e0dc225046d767abc81a4"),

    /**
     * CMP User Commit
     */
    cmp_user_commit("com.cmpdata.useraction","e7da96e182b179d66dff404ab2aed5c5"),
    /**
     * 归因事件上报
     */
    self_attribution_event("attribution.event","1c4fd9efc766540fccca616e4e1bbd51"),

    /**
     * push 事件上报
     *
     */
    delivered("sdk.push.eventhook","3230c289efe42df209337c1ea2927af0"),

    /**
     * Shares its tag and key with delivered.
     */
    open("sdk.push.eventhook","3230c289efe42df209337c1ea2927af0"),

    /**
     *广告收入事件
     */
    ad_revdata("sdk.data.adrevdata", "d3ee4ed37e5e469b0436c3416175e7a0"),

    /**
     *短连接收集事件
     */
    redeem_shortLink("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38"),

    share_shortlink("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38"),

    installed_from_shortlink("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38"),

    login_from_shortlink("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38"),

    /**
     * fb分享图片事件收集
     */
    redeem_fb_shareImage("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38"),

    share_fb_shareImage("sdk.short.share","9e6175bf002c487a5e33bda11c7bac38")
    ;


    /**
     * The public fields are not final, so any caller can reassign them, and the change affects
     * every use of that constant.
     */
    public String mkey ;

    public String mtag;


    /**
     * Takes the tag first and the key second, the reverse of the order in which the fields are
     * declared.
     */
    BiSingleEventName(String tag, String key){
        this.mtag = tag;
        this.mkey = key;
    }

    public String getKey(){
        return mkey;
    }
    public String getTag(){
        return mtag;
    }

}
