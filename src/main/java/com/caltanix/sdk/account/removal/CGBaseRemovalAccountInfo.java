/*
 * A mutable holder filled through setters with no checks, so any field may be null. toJsonString
 * is its only logic, and it writes just a subset of the fields.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

/**
 * The verified identity an account removal is applied with: the account, how it was verified and, for the
 * request, the contact email (global) or the real-name data (China).
 */
public class CGBaseRemovalAccountInfo {
    private String fpid;
    private String region;
    private CGAccountType accountType;
    private String email;
    private String name;
    private String idNumber;
    private String mobile;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Only fpid, region, account type and email are written; name, idNumber and mobile never
     * appear in this text. The type goes out as its enum constant's name. A null field is written
     * as JSON null, so all four keys are always present.
     */
    public String toJsonString() {
        JsonObject object = new JsonObject();
        object.addProperty("fpid", fpid);
        object.addProperty("region", region);
        object.addProperty("account_type", accountType != null ? accountType.name() : null);
        object.addProperty("email", email);
        return object.toString();
    }
}
