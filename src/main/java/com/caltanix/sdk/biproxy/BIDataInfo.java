/*
 * Plain holder for four BI configuration strings, exposed as public mutable fields.
 */
package com.caltanix.sdk.biproxy;

/**
 * @Description:待获取的服务器配置BI信息
 */
public class BIDataInfo {
    // 渠道对应的AppId
    public String biAppId;
    // 渠道对应的AppKey
    public String biAppKey;
    // 当前包 为获取指定版本的BI配置的版本标识
    public String biDataVersion;
    // BI上报返回的bidatalist地址
    public String biServerUrl;

    /**
     * Assigns each argument as given; nothing is checked, so null values are stored unchanged.
     */
    public  BIDataInfo(String biAppId, String biAppKey , String biDataVersion, String biServerUrl){
        this.biAppId = biAppId;
        this.biAppKey = biAppKey;
        this.biDataVersion = biDataVersion;
        this.biServerUrl = biServerUrl;
    }
}
