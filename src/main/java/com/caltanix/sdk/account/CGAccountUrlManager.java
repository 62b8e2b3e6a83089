/*
 * Chooses the passport endpoint URL for a given method name. By default it returns the client or
 * server endpoint from RuntimeConstantsUtils. When the method is in the balancer method list and a
 * balancer domain is set, it builds the URL from that domain instead. Both settings are static and
 * shared by all callers, so they only affect URLs requested after they are set.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号系统 URL 管理器，统一维护所有账号系统的接口地址（包括透传给 web 的接口地址）<br/>
 * Account system URL manager, which unifies the interface addresses of all account systems (including the interface addresses passed to the web)
 * */
public class CGAccountUrlManager {

    /**
     * The setter stores the caller's own list, so later changes to that list change which methods
     * are balanced. A null list is accepted and treated like an empty one.
     */
    private static List<String> mobilePassportServiceBalancerMethodList = new ArrayList<>();
    private static String mobilePassportServiceBalancerDomain = "";

    public static void setMobilePassportServiceBalancerDomain(String mobilePassportServiceBalancerDomain) {
        CGAccountUrlManager.mobilePassportServiceBalancerDomain = mobilePassportServiceBalancerDomain;
    }

    public static void setMobilePassportServiceBalancerMethodList(List<String> mobilePassportServiceBalancerMethodList) {
        CGAccountUrlManager.mobilePassportServiceBalancerMethodList = mobilePassportServiceBalancerMethodList;
    }

    public static String getAccountPassportClientUrl(String method){
        String serverUrl = RuntimeConstantsUtils.getChinaPassportClientEndpoint();
        if(isUseBalancerDomain(method)) {
            if(!TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
                // Client URLs carry the version parameter: a domain D gives D/client_api.php?ver=
                // followed by chinaPassportVersion.
                serverUrl = mobilePassportServiceBalancerDomain + "/client_api.php?ver=" + RuntimeConstantsUtils.chinaPassportVersion;
            }
        }
        return serverUrl;
    }

    public static String getAccountPassportServerUrl(String method){
        String serverUrl = RuntimeConstantsUtils.getChinaPassportServerEndpoint();
        if(isUseBalancerDomain(method)) {
            if(!TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
                // The server path carries no version parameter, unlike the client path.
                serverUrl = mobilePassportServiceBalancerDomain + "/server_api.php";
            }
        }
        return serverUrl;
    }

    public static String getAccountPassportUrl(boolean isServerUrl, String method){
        return isServerUrl ? getAccountPassportServerUrl(method) : getAccountPassportClientUrl(method);
    }

    /**
     * @Description: 判断是否需要使用域名均衡
     */
    public static boolean isUseBalancerDomain(String method) {
        boolean ret = false;
        // A null or empty method, or a null or empty list, never selects the balancer domain.
        if (TextUtils.isEmpty(method)) {
            return ret;
        }
        if(mobilePassportServiceBalancerMethodList != null && mobilePassportServiceBalancerMethodList.size() > 0){
            ret = mobilePassportServiceBalancerMethodList.contains(method);
        }
        return ret;
    }

}
