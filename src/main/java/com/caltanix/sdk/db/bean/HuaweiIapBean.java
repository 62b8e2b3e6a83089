/*
 * ORMLite row that stores a Huawei purchase's user, product, cargo, server and order data together
 * with its purchase token.
 */
package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * a Huawei in-app purchase kept until the game has delivered it
 */
@DatabaseTable
public class HuaweiIapBean implements Serializable {
    /**
     * Database-generated key; note that uid is stored in the fp_id column, so queries must use
     * that column name.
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
     * Huawei orderId
     */
    @DatabaseField(columnName = "order_id")
    public String orderId;

    @DatabaseField(columnName = "purchase_token")
    public String purchaseToken;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public HuaweiIapBean() {
    }
}
