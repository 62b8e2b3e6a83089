package com.caltanix.sdk.account.bean;

/**
 * One entry of the passport's countryCallingCode list: the country's name and its calling code (csc).
 */
public class CountryCallingCodeBean {
    public String country_name;
    public String csc;
}
