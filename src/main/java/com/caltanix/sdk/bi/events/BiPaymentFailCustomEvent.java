/*
 * Custom payment_fail BI event that records a failed purchase as eleven string properties named
 * after the purchase fields.
 */
package com.caltanix.sdk.bi.events;

public class BiPaymentFailCustomEvent extends BiBaseEvent {

    public BiPaymentFailCustomEvent(String amount, String currency, String iapProductId, String iapProductName,
                                    String iapProductType, String transactionId, String errorType,
                                    String cgTransactionId, String paymentProcessor, String orderId,
                                    String errorOriginal) {
        super("payment_fail", EventTag.Custom);
        // Every value is added as a string, amount included; gson's addProperty turns a null
        // argument into JSON null rather than skipping it, so the event always has the same eleven
        // keys.
        properties.addProperty("amount", amount);
        properties.addProperty("currency", currency);
        properties.addProperty("iap_product_id", iapProductId);
        properties.addProperty("iap_product_name", iapProductName);
        properties.addProperty("iap_product_type", iapProductType);
        properties.addProperty("transaction_id", transactionId);
        properties.addProperty("error_type", errorType);
        properties.addProperty("cg_transaction_id", cgTransactionId);
        properties.addProperty("payment_processor", paymentProcessor);
        properties.addProperty("order_id", orderId);
        properties.addProperty("error_original", errorOriginal);
    }
}
