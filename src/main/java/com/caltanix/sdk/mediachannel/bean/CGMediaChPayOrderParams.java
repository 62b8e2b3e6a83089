/*
 * Holds the fields of a media-channel pay order as strings and converts them to and from other
 * shapes. jsonStrToObject builds an instance from a JSON string. checkAvailable validates the
 * required name, id and amount. toJsonString and toHashMap serialize the fields, each with its own
 * key names. The two outputs use different key sets: for example "pre_order_id" and "server_id" in
 * the JSON versus "orderId" and "payServerId" in the map.
 */
package com.caltanix.sdk.mediachannel.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONObject;

public class CGMediaChPayOrderParams {
    protected static final String LOG_TAG = "CGMediaChPayOrderParams";

    /**
     * All fields start as null; no constructor sets them, only the setters and jsonStrToObject.
     */
    private String
            mOrderId, mProductId, mProductName, mAmount, mPayServerId, mProductDesc,
            mThroughCargo, extendedParameters, mTransactionId;

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    public void setAmount(String mAmount) {
        this.mAmount = mAmount;
    }

    public void setThroughCargo(String mThroughCargo) {
        this.mThroughCargo = mThroughCargo;
    }

    public void setOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }

    public void setPayServerId(String mPayServerId) {
        this.mPayServerId = mPayServerId;
    }

    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public void setProductName(String mProductName) {
        this.mProductName = mProductName;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /**
     * Returns the pay server id, the field jsonStrToObject fills from "server_id".
     */
    public String getAppServerId() {
        return mPayServerId;
    }


    public String getTransactionId(){
        return mTransactionId;
    }

    public String getThroughCargo() {
        return mThroughCargo;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductDesc() {
        return mProductDesc;
    }

    public void setProductDesc(String mProductDesc) {
        this.mProductDesc = mProductDesc;
    }

    public String getExtendedParameters() {
        return extendedParameters;
    }

    public void setExtendedParameters(String extendedParameters) {
        this.extendedParameters = extendedParameters;
    }

    /**
     * 根据json字符串生成bean
     */
    public static CGMediaChPayOrderParams jsonStrToObject(String object) {
        try {
            // optString yields "" for absent keys, so missing fields become empty strings rather
            // than null. Order id, transaction id and extended parameters are not read here.
            JSONObject o = new JSONObject(object);
            CGMediaChPayOrderParams cgMediaChPayOrderParams = new CGMediaChPayOrderParams();
            cgMediaChPayOrderParams.setAmount(o.optString("amount"));
            cgMediaChPayOrderParams.setProductId(o.optString("product_id"));
            cgMediaChPayOrderParams.setPayServerId(o.optString("server_id"));
            cgMediaChPayOrderParams.setProductName(o.optString("product_name"));
            cgMediaChPayOrderParams.setProductDesc(o.optString("product_desc"));
            cgMediaChPayOrderParams.setThroughCargo(o.optString("through_cargo"));
            return cgMediaChPayOrderParams;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned when the input is not valid JSON.
        return null;
    }

    /**
     * Returns the names of invalid fields as one string, and the empty string when all checks
     * pass. With an empty product name and amount "0" the result is "productName,amount,are
     * lost!".
     */
    public String checkAvailable() {
        boolean available = true;
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(mProductName)) {
            sb.append("productName");
            sb.append(",");
            available = false;
        }

        if (TextUtils.isEmpty(mProductId)) {
            sb.append("ProductId");
            sb.append(",");
            available = false;
        }

        // The amount must parse as an int greater than zero; "12.5", "-3" and values beyond int
        // range all fail.
        if (TextUtils.isEmpty(mAmount) || !isPositiveInt(mAmount)) {
            sb.append("amount");
            sb.append(",");
            available = false;
        }

        if (!available) {
            sb.append("are lost!");
            // The error is logged only when at least one field failed, with the joined names
            // appended directly after "Missing required parameters".
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .methodName("isAvailable")
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", sb))
                    .build());
        }
        return sb.toString();
    }


    private static boolean isPositiveInt(String value) {
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // These three values go in unchanged. Under org.json, putting null removes the key, so
            // null values leave them out of the output. The other keys fall back to "".
            json.put("through_cargo", mThroughCargo);
            json.put("pre_order_id", mOrderId);
            json.put("product_name", TextUtils.isEmpty(mProductName) ? "" : mProductName);
            json.put("amount", mAmount);
            json.put("server_id", TextUtils.isEmpty(mPayServerId) ? "" : mPayServerId);
            json.put("product_id", TextUtils.isEmpty(mProductId) ? "" : mProductId);
            json.put("transaction_id", TextUtils.isEmpty(mTransactionId) ? "" : mTransactionId);
            json.put("product_desc", TextUtils.isEmpty(mProductDesc) ? "" : mProductDesc);
            json.put("extended_parameters", TextUtils.isEmpty(extendedParameters) ? "" : extendedParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Only non-empty fields are added, so the map can be empty. Unlike the JSON form, the keys
     * here are mostly camelCase.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(mOrderId)) {
            params.put("orderId", mOrderId);
        }
        if (!TextUtils.isEmpty(mThroughCargo)) {
            params.put("through_cargo", mThroughCargo);
        }
        if (!TextUtils.isEmpty(mProductId)) {
            params.put("productId", mProductId);
        }
        if (!TextUtils.isEmpty(mProductName)) {
            params.put("productName", mProductName);
        }
        if (!TextUtils.isEmpty(mProductDesc)) {
            params.put("productDesc", mProductDesc);
        }
        if (!TextUtils.isEmpty(mAmount)) {
            params.put("amount", mAmount);
        }
        if (!TextUtils.isEmpty(mPayServerId)) {
            params.put("payServerId", mPayServerId);
        }
        if (!TextUtils.isEmpty(mTransactionId)) {
            params.put("transactionId", mTransactionId);
        }
        if (!TextUtils.isEmpty(extendedParameters)) {
            params.put("extendedParameters", extendedParameters);
        }
        return params;
    }
}
