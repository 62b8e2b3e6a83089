/*
 * Enumerates the login methods. Each constant is paired with a Group, which names the backend API
 * call, and with a platform string used as its identifier. fromString parses strings into
 * constants, ignoring case and accepting platform aliases. fromAccountType maps a constant back to
 * a string, and fromAccountTypeInt maps it to a fixed integer code. getApi reads the api of the
 * group, so constants in the same group share one call.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

/**
 * 账号系统枚举<br/>
 * Account system enumeration
 * */
public enum CGAccountType {
    /**
     * 一键登录<br/>
     * Log in with one click
     * */
    Express(Group.Express),
    /**
     * 邮箱登录<br/>
     * Log in with email
     * */
    Email(Group.Email),
    /**
     * 手机号码登录<br/>
     * Log in with phone number
     * */
    Mobile(Group.Mobile),
    /**
     * CGID登录<br/>
     * Log in with CGID
     * */
    Cgid(Group.Social, "cgid"),
    /**
     * Facebook登录<br/>
     * Log in with Facebook
     * */
    Facebook(Group.Social, "fb"),
    /**
     * Naver登录<br/>
     * Log in with Naver
     * */
    Naver(Group.Social, "naver"),
    /**
     * Google登录<br/>
     * Log in with Google
     * */
    Google(Group.Social, "google"),
    /**
     * Google PGS登录<br/>
     * Log in with Google PGS
     * */
    Googlepgs(Group.Social, "google-pgs"),
    /**
     * Twitter登录<br/>
     * Log in with Twitter
     * */
    Twitter(Group.Social, "twitter"),
    /**
     * 上次登录方式<br/>
     * Login last way
     * */
    Cache(Group.Cache, "cache"),
    /**
     * 华为登录<br/>
     * Log in with huawei
     * */
    Huawei(Group.Social, "huawei"),
    /**
     * 平台登录<br/>
     * Log in with platform
     * */
    Platform(Group.Platform, "platform"),
    /**
     * 微信登录<br/>
     * WeChat Login
     * */
    WeChat(Group.Social, "wx"),
    /**
     * TapTap登录<br/>
     * TapTap Login
     * */
    TapTap(Group.Social, "taptap"),
    /**
     * QQ登录<br/>
     * QQ Login
     * */
    QQ(Group.Social, "qq"),
    /**
     * CNMedia登录
     * <p>  CNMedia 中文渠道登录  "login_with_channel" </p>
     * @hide
     */
    CNMedia(Group.CNMEDIA, "cn-media"),
    /**
     * Douyin 登录
     * <p>  Douyin Login  </p>
     */
    DouYin(Group.Social, "tt"),
    /**
     * The semicolon ends the constant list. A constant added above needs a case in each of the
     * three switch methods below, or it maps to null or -1.
     */
    ;

    /**
     * API names are shared between groups: Email and Mobile both use signin, Express and Platform
     * use express_signin, and Social and Cache use login_with_sns.
     */
    public enum Group {
        Express("express_signin"), Email("signin"), Mobile("signin"), Social("login_with_sns"), Platform("express_signin"), CNMEDIA("login_with_channel"), Cache("login_with_sns");
        private final String api;
        Group(String api) {
            this.api = api;
        }
    }

    private final Group group;
    private final String platform;

    /**
     * Used by Express, Email and Mobile, which get the platform string fp; every other constant
     * passes its own.
     */
    CGAccountType(Group group) {
        this.group = group;
        platform = "fp";
    }

    CGAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return this.group;
    }


    public String getApi() {
        return this.group.api;
    }

    /**
     * 获取当前登录方式type<br/>
     * Get current login mode type
     * */
    public String getSocialType() {
        // Returns the constant name, not the platform string, so Facebook gives Facebook rather
        // than fb. Cache shares the social API but is in its own group, so it gives null.
        if (this.group.equals(Group.Social)) {
            return this.name();

        } else {
            return null;
        }
    }

    /**
     * 获取当前登录方式Platform<br/>
     * Get current login mode Platform
     * */
    public String getSocialPlatform() {
        return this.platform;
    }


    public static CGAccountType fromString(String accountType) {
        if (null == accountType) {
            return null;
        }

        // Lower-casing makes the match ignore case: for example, Google-PGS becomes google-pgs and
        // matches Googlepgs.
        accountType = accountType.toLowerCase(Locale.getDefault());

        // Facebook, Googlepgs, WeChat and DouYin accept both the lower-cased constant name and the
        // platform alias. Any other unknown string returns null.
        switch (accountType) {
            case "express":
                return Express;

            case "email":
                return Email;

            case "mobile":
                return Mobile;

            case "facebook":
            case "fb":
                return Facebook;

            case "naver":
                return Naver;

            case "google":
                return Google;

            case "googlepgs":
            case "google-pgs":
                return Googlepgs;

            case "twitter":
                return Twitter;

            case "cgid":
                return Cgid;

            case "cache":
                return Cache;

            case "platform":
                return Platform;

            case "huawei":
                return Huawei;

            case "wechat":
            case "wx":
                return WeChat;

            case "qq":
                return QQ;

            case "taptap":
                return TapTap;

            case "cn-media":
                return CNMedia;

            case "douyin":
            case "tt":
                return DouYin;

            default:
                return null;
        }
    }


    /**
     * Express, Email and Mobile map to their lower-cased names, and the rest map to their platform
     * strings (for example WeChat to wx), so fromString reads each result back to the same
     * constant. Cache has no case and returns null, as does a null argument.
     */
    public static String fromAccountType(CGAccountType accountType) {
        if (null == accountType) {
            return null;
        }

        switch (accountType) {
            case Express:
                return Express.name().toLowerCase(Locale.getDefault());

            case Email:
                return  Email.name().toLowerCase(Locale.getDefault());

            case Mobile:
                return Mobile.name().toLowerCase(Locale.getDefault());

            case Facebook:
                return Facebook.getSocialPlatform();

            case Naver:
                return Naver.getSocialPlatform();

            case Google:
                return Google.getSocialPlatform();

            case Googlepgs:
                return Googlepgs.getSocialPlatform();

            case Twitter:
                return Twitter.getSocialPlatform();

            case Cgid:
                return Cgid.getSocialPlatform();

            case Platform:
                return Platform.getSocialPlatform();

            case Huawei:
                return Huawei.getSocialPlatform();

            case WeChat:
                return WeChat.getSocialPlatform();

            case QQ:
                return QQ.getSocialPlatform();

            case TapTap:
                return TapTap.getSocialPlatform();

            case CNMedia:
                return CNMedia.getSocialPlatform();

            case DouYin:
                return DouYin.getSocialPlatform();

            default:
                return null;
        }
    }


    /**
     * Unlike the other two mappers, this one has no null check, so a null argument throws
     * NullPointerException at the switch. The codes are fixed and do not follow declaration order:
     * Mobile is 7 and Facebook is 2. -1 is reached only by a constant with no case.
     */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        switch (accountType) {
            case Express:
                return 0;

            case Email:
                return 1;

            case Mobile:
                return 7;

            case Facebook:
                return 2;

            case Naver:
                return 9;

            case Google:
                return 10;

            case Googlepgs:
                return 17;

            case Twitter:
                return 13;

            case Cgid:
                return 16;

            case Platform:
                return 14;

            case Huawei:
                return 15;

            case WeChat:
                return 4;


            case QQ:
                return 18;

            case TapTap:
                return 19;

            case CNMedia:
                return 20;

            case DouYin:
                return 21;

            case Cache:
                return 11;

            default:
                return -1;
        }
    }

}
