package com.caltanix.sdk.account.bean;

/**
 * A mobile sign-up, bind or password reset as the game hands it in (JSON): phone number, calling code (csc),
 * the SMS verification code and the password.
 */
public class MobileLoginBean {
    public String mobile;
    public String csc;
    public String code;
    public String password;
}
