/*
 * Core payment BI event whose properties are the base ones plus every entry of the given purchase
 * object.
 */
package com.caltanix.sdk.bi.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class BiKpiPaymentEvent extends BiBaseEvent {

    /**
     * @param paymentProperties amount, currency, iap_product_id ... of the purchase
     */
    public BiKpiPaymentEvent(JsonObject paymentProperties) {
        super("payment", EventTag.Core);
        // Entries are copied in order; a key the base event already set is replaced, since
        // JsonObject.add overwrites.
        for (Map.Entry<String, JsonElement> entry : paymentProperties.entrySet()) {
            properties.add(entry.getKey(), entry.getValue());
        }
    }
}
