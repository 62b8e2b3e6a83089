/*
 * Lists the two CMP element kinds with fixed int codes: Purpose is 0 and Vendor is 1.
 */
package com.caltanix.sdk.consent;

/**
 * @brief 类型
 */
public enum CustomCMPElementType {

    /**
     * @brief 目的
     */
    Purpose(0),

    /**
     * @brief 供应商
     */
    Vendor(1);

    private final int type;

    CustomCMPElementType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
