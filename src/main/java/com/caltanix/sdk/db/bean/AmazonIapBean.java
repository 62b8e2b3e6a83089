/*
 * Holds one Amazon in-app purchase record as an ORMLite-persisted row, with each string field
 * stored in a named column and an integer key generated by the database. Callers fill it through
 * setters, the database assigns id when the row is created, and toString renders the current
 * values as a JSON string.
 */
package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No tableName is given, so ORMLite derives the table name from the class name.
 */
@DatabaseTable
public class AmazonIapBean implements Serializable {
    /**
     * The database assigns this on insert; on a bean that has not yet been created in the table it
     * keeps the int default of 0.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * unique id
     */
    @DatabaseField(columnName = "amazon_user_id")
    private String amazonUserId;

    @DatabaseField(columnName = "marketplace")
    private String marketplace;

    /**
     * user's unique id
     */
    @DatabaseField(columnName = "fp_id")
    private String uid;

    /**
     * Amazon orderId
     */
    @DatabaseField(columnName = "receipt_id")
    private String receiptId;

    @DatabaseField(columnName = "through_cargo")
    private String throughCargo;

    /**
     * Amazon skuId
     */
    @DatabaseField(columnName = "sku")
    private String sku;

    @DatabaseField(columnName = "server_id")
    private String serverId;
    /**
     * order number in Amazon System
     */
    @DatabaseField(columnName = "request_id")
    private String requestId;

    /**
     * ORMLite needs a no-argument constructor to build beans for rows it reads back; every string
     * field stays null until it is set or loaded.
     */
    public AmazonIapBean() {
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public void setMarketplace(String marketplace) {
        this.marketplace = marketplace;
    }

    public String getMarketplace() {
        return marketplace;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSku() {
        return sku;
    }

    public void setThroughCargo(String throughCargo) {
        this.throughCargo = throughCargo;
    }

    public String getThroughCargo() {
        return throughCargo;
    }

    /**
     * Writes the same sku field as setSku, so whichever of the two setters runs last wins.
     */
    public void setSkuId(String sku) {
        this.sku = sku;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return this.serverId;
    }

    /**
     * The JSON keys mostly match the column names, but sku is written as "sku_id" and marketplace
     * as "market_place"; a field that is null is left out, because org.json's put with a null
     * value removes the key.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("fp_id", uid);
            object.put("receipt_id", receiptId);
            object.put("through_cargo", throughCargo);
            object.put("sku_id", sku);
            object.put("server_id", serverId);
            object.put("request_id", requestId);
            object.put("amazon_user_id", amazonUserId);
            object.put("market_place", marketplace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
