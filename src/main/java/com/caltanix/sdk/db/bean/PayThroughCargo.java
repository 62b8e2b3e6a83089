/*
 * ORMLite row tying a user's product purchase to the game's cargo string and server id; toString
 * renders it as JSON keyed by the column names.
 */
package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the game's through cargo of a purchase, kept until the purchase is delivered
 */
@DatabaseTable
public class PayThroughCargo implements Serializable {
    /**
     * Filled in by the database on insert; uid is stored in the fp_id column.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * user's unique id
     */
    @DatabaseField(columnName = "fp_id")
    public String uid;

    @DatabaseField(columnName = "product_id")
    public String productId;

    @DatabaseField(columnName = "through_cargo")
    public String throughCargo;

    @DatabaseField(columnName = "server_id")
    public String serverId;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public PayThroughCargo() {
    }

    @Override
    public String toString() {
        // Keys follow the column names, so uid appears as fp_id; null strings are dropped, because
        // JSONObject.put removes a key given a null value.
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("fp_id", uid);
            object.put("product_id", productId);
            object.put("through_cargo", throughCargo);
            object.put("server_id", serverId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
