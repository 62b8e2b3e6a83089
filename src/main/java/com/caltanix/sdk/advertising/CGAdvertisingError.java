package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

public class CGAdvertisingError {
    private final static int  AdFailNotLogin =              3371;
    private final static int  AdIdNullError =               3390;
    private final static int  AdLoadingAdFail =             3391;
    private final static int  AdShowAdFail =                3392;



    public static CGError AdFailNotLogin(){
        CGError cgError = CGError.createUnKnowError(AdFailNotLogin,  "账号未登录");
        return  cgError;
    }

    public static CGError AdToponIdNullError(){
        CGError cgError = CGError.createUnKnowError(AdIdNullError,  "广告id不能为空");
        return  cgError;
    }

    public static CGError AdLoadingAdFail(){
        CGError cgError = CGError.createUnKnowError(AdLoadingAdFail,  "TopOn广告加载失败");
        return  cgError;
    }

    public static CGError AdShowAdFail(){
        CGError cgError = CGError.createUnKnowError(AdShowAdFail,  "TopOn广告展示失败");
        return  cgError;
    }
}
