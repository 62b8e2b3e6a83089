/*
 * Holds an account's profile (fpid, email, mobile, linked social accounts, removal status and
 * compliance data) and converts it between two JSON shapes. parseAccountInfo builds an instance
 * from an org.json object and always fills in socialDetail, deleteInfo and compliance, even when
 * the source lacks them. toJsonString writes a Gson object and skips null fields. Parsing reads
 * social entries keyed by their type and reads removal data under "remove_user_global" or
 * "remove_user". Serializing writes flat entries with a "type" property and puts removal data
 * under "delete_info".
 */
package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAccountInfo implements Proguard {
    private String fpid;
    private String email;
    private String mobile;
    private List<SocialDetail> socialDetail;
    private DeleteInfo deleteInfo;
    private Compliance compliance;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<SocialDetail> getSocialDetail() {
        return socialDetail;
    }

    public void setSocialDetail(List<SocialDetail> socialDetail) {
        this.socialDetail = socialDetail;
    }

    public DeleteInfo getDeleteInfo() {
        return deleteInfo;
    }

    public void setDeleteInfo(DeleteInfo deleteInfo) {
        this.deleteInfo = deleteInfo;
    }

    public Compliance getCompliance() {
        return compliance;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    /**
     * Adds each top-level field only when it is non-null. An instance fresh from parseAccountInfo
     * has no null top-level fields, because optString yields an empty string for missing keys and
     * the nested objects are always created, so all six keys appear.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        if (fpid != null) {
            jsonObject.addProperty("fpid", fpid);
        }
        if (email != null) {
            jsonObject.addProperty("email", email);
        }
        if (mobile != null) {
            jsonObject.addProperty("mobile", mobile);
        }
        if (socialDetail != null) {
            JsonArray ja = new JsonArray();
            for (SocialDetail sd : socialDetail) {
                // Null list entries are dropped. An entry whose type and nick name are both null
                // still yields an empty object.
                if (sd != null) {
                    JsonObject socialDetailJsonObject = new JsonObject();
                    if (sd.getType() != null) {
                        socialDetailJsonObject.addProperty("type", CGAccountType.fromAccountType(sd.getType()));
                    }
                    if (sd.getNickName() != null) {
                        socialDetailJsonObject.addProperty("nick_name", sd.getNickName());
                    }
                    ja.add(socialDetailJsonObject);
                }
            }
            jsonObject.add("social_detail", ja);
        }
        if (deleteInfo != null) {
            jsonObject.add("delete_info", getDeleteObject());
        }

        if (compliance != null) {
            // This local shadows the field, which is why the getters below go through
            // this.compliance.
            JsonObject compliance = new JsonObject();
            // Both values are ints, so a Compliance that parseAccountInfo created without source
            // data is written as 0 and 0.
            compliance.addProperty("age_phase", this.compliance.getAgePhase());
            compliance.addProperty("consent_status", this.compliance.getConsentStatus());
            jsonObject.add("compliance", compliance);
        }

        return jsonObject.toString();
    }

    /**
     * Reads with opt* accessors, so absent string keys become empty strings rather than null, and
     * the nested holders are always set. Example: input {"fpid":"a1"} gives fpid "a1", email and
     * mobile "", an empty social list, a DeleteInfo left at its defaults, and a Compliance with
     * both ints at 0.
     */
    public static CGAccountInfo parseAccountInfo(JSONObject jsonObject) {

        CGAccountInfo accountInfo = new CGAccountInfo();

        accountInfo.setFpid(jsonObject.optString("fpid"));
        accountInfo.setEmail(jsonObject.optString("email"));
        accountInfo.setMobile(jsonObject.optString("mobile"));

        JSONArray socialDetailsJsonArray = jsonObject.optJSONArray("social_detail");
        List<SocialDetail> socialDetailList = new ArrayList<>();
        if (socialDetailsJsonArray != null) {
            for (int i = 0; i < socialDetailsJsonArray.length(); i++) {
                // each entry is keyed by its account type
                JSONObject socialDetailsObject = socialDetailsJsonArray.optJSONObject(i);
                // Each entry must be a JSON object with at least one key, and only the first key
                // returned by keys() is used. A non-object entry or an empty object makes this
                // step throw instead of being skipped.
                String socialType = socialDetailsObject.keys().next();
                JSONObject details = socialDetailsObject.optJSONObject(socialType);
                SocialDetail socialDetail = new SocialDetail();
                // When the value under the type key is not an object, the entry is still added,
                // with a null type and nick name.
                if (details != null) {
                    socialDetail.setType(CGAccountType.fromString(socialType));
                    socialDetail.setNickName(details.optString("nick_name"));
                }
                socialDetailList.add(socialDetail);
            }
        }
        accountInfo.setSocialDetail(socialDetailList);


        // The global removal block takes precedence, and "remove_user" is read only when
        // "remove_user_global" is absent or not an object.
        JSONObject opt = jsonObject.optJSONObject("remove_user_global");
        if (opt == null) {
            opt = jsonObject.optJSONObject("remove_user");
        }
        DeleteInfo deleteInfo = new DeleteInfo();
        if (opt != null) {
            // A missing code becomes -99 here, and a missing code_general is passed to
            // getStatusFromInt as -99. The time fields stay as strings, empty when absent.
            deleteInfo.setCode(opt.optInt("code", -99));
            deleteInfo.setCodeGeneral(CGAccountRemoveGeneralStatus.getStatusFromInt(opt.optInt("code_general", -99)));
            deleteInfo.setDelayTime(opt.optString("delay_time"));
            deleteInfo.setSurplusTime(opt.optString("surplus_time"));
            deleteInfo.setApplicationTime(opt.optString("application_time"));
            deleteInfo.setDeleteTime(opt.optString("delete_time"));
        }
        // Set even when neither removal block exists, so toJsonString later writes a "delete_info"
        // object for any parsed instance.
        accountInfo.setDeleteInfo(deleteInfo);

        JSONObject optCompliance = jsonObject.optJSONObject("compliance");
        Compliance compliance = new Compliance();
        if (optCompliance != null) {
            compliance.setAgePhase(optCompliance.optInt("age_phase"));
            compliance.setConsentStatus(optCompliance.optInt("consent_status"));
        }
        accountInfo.setCompliance(compliance);

        return accountInfo;
    }

    /**
     * Code is an int and so always written. code_general and the four time strings are added only
     * when non-null, and statusToInt turns the status back into its int.
     */
    private JsonObject getDeleteObject() {
        JsonObject delete = new JsonObject();
        if (deleteInfo == null) {
            return delete;
        }
        delete.addProperty("code", deleteInfo.getCode());
        if (deleteInfo.getCodeGeneral() != null) {
            delete.addProperty("code_general", CGAccountRemoveGeneralStatus.statusToInt(deleteInfo.getCodeGeneral()));
        }
        if (deleteInfo.getDelayTime() != null) {
            delete.addProperty("delay_time", deleteInfo.getDelayTime());
        }
        if (deleteInfo.getSurplusTime() != null) {
            delete.addProperty("surplus_time", deleteInfo.getSurplusTime());
        }
        if (deleteInfo.getApplicationTime() != null) {
            delete.addProperty("application_time", deleteInfo.getApplicationTime());
        }
        if (deleteInfo.getDeleteTime() != null) {
            delete.addProperty("delete_time", deleteInfo.getDeleteTime());
        }
        return delete;
    }

    public static class SocialDetail {
        private CGAccountType type;
        private String nickName;

        public CGAccountType getType() {
            return type;
        }

        public void setType(CGAccountType type) {
            this.type = type;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }

    /**
     * Removal status: code is the raw int, codeGeneral its mapped status, and the times are kept
     * as the strings received.
     */
    public static class DeleteInfo {
        private int code;
        private CGAccountRemoveGeneralStatus codeGeneral;
        private String delayTime;
        private String surplusTime;
        private String applicationTime;
        private String deleteTime;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public CGAccountRemoveGeneralStatus getCodeGeneral() {
            return codeGeneral;
        }

        public void setCodeGeneral(CGAccountRemoveGeneralStatus codeGeneral) {
            this.codeGeneral = codeGeneral;
        }

        public String getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(String delayTime) {
            this.delayTime = delayTime;
        }

        public String getSurplusTime() {
            return surplusTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }

        public String getApplicationTime() {
            return applicationTime;
        }

        public void setApplicationTime(String applicationTime) {
            this.applicationTime = applicationTime;
        }

        public String getDeleteTime() {
            return deleteTime;
        }

        public void setDeleteTime(String deleteTime) {
            this.deleteTime = deleteTime;
        }
    }

    public static class Compliance {
        private int agePhase;
        private int consentStatus;

        public int getAgePhase() {
            return agePhase;
        }

        public void setAgePhase(int agePhase) {
            this.agePhase = agePhase;
        }

        public int getConsentStatus() {
            return consentStatus;
        }

        public void setConsentStatus(int consentStatus) {
            this.consentStatus = consentStatus;
        }
    }
}
