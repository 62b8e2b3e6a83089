package com.caltanix.sdk.account.bean;

/**
 * The user center's settings that the removal flow is set up with.
 */
public class CGSUserCenterConfig {
}
