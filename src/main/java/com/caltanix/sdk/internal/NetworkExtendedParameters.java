/*
 * Holds the module and sub-module names a request can be tagged with.
 */
package com.caltanix.sdk.internal;

/**
 * 网络请求的扩展参数
 */
public class NetworkExtendedParameters {
    public String moduleName;  //模块名字
    public String subModuleName;  //二级模块名称
}
