/*
 * Factory methods for the advertising module's error objects, each pairing a fixed numeric code
 * with a message through CGError.createUnKnowError.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

public class CGAdvertisingError {
    /**
     * Codes 3371 and 3390 to 3392 are the values callers see in the returned CGError.
     */
    private final static int  AdFailNotLogin =              3371;
    private final static int  AdIdNullError =               3390;
    private final static int  AdLoadingAdFail =             3391;
    private final static int  AdShowAdFail =                3392;



    /**
     * Each call builds a new CGError rather than reusing a shared instance.
     */
    public static CGError AdFailNotLogin(){
        return CGError.createUnKnowError(AdFailNotLogin,  "账号未登录");
    }

    public static CGError AdToponIdNullError(){
        return CGError.createUnKnowError(AdIdNullError,  "广告id不能为空");
    }

    public static CGError AdLoadingAdFail(){
        return CGError.createUnKnowError(AdLoadingAdFail,  "TopOn广告加载失败");
    }

    public static CGError AdShowAdFail(){
        return CGError.createUnKnowError(AdShowAdFail,  "TopOn广告展示失败");
    }
}
