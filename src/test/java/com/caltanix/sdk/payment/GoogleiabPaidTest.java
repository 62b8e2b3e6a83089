package com.caltanix.sdk.payment;

import static com.caltanix.sdk.payment.PaymentGame.VERIFY;
import static com.caltanix.sdk.payment.PaymentGame.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.backend.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A paid Google Play purchase (set on the billing stand-in by the test): the order, the verification with the payment
 * server, the consumption, the success message with the order, the BI payment KPI event and the payment log; a
 * non-consumable acknowledged, a subscription acknowledged, and the ongoing orders. One test: the BI and RUM
 * senders of a process serve its first test only.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabPaidTest {

    @Test
    public void aPaidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        // vip_sub_week is listed as a subscription because its id contains "sub"; the other two
        // are in-app products.
        PaymentGame p = PaymentGame.started("[\"gems_1000\",\"castle_skin\",\"vip_sub_week\"]");

        // Must be set before each buy; without it the flow ends unpaid and the game gets
        // OnPaymentPurchaseError with the canceled code.
        BillingClient.setNextFlowPaid(true);
        // p.call clears the answers first, so the await below can only find this buy's result.
        String orderId = json(p.call("CGGoogleiabWrapper.buy gems_1000 cargo-9", "OnCreateOrderIdComplete")).getString("provider_order_id");
        JSONObject paid = json(p.game.await("OnPaymentPurchaseSuccessWithOrderId"));
        assertEquals("gems_1000", paid.getString("product_id"));
        assertEquals(orderId, paid.getString("provider_order_id"));

        // the server verified the purchase of the order, at the listed price; then it was consumed
        BackendStandIn.Received verify = p.last(VERIFY);
        assertEquals(orderId, verify.params.get("provider_order_id"));
        assertEquals(p.fpid, verify.params.get("uid"));
        assertEquals("gems_1000", verify.params.get("product_id"));
        // The listed price: 990000 micros / 1,000,000 = 0.99 USD.
        assertEquals("0.99", verify.params.get("amount"));
        assertEquals("USD", verify.params.get("currency_code"));
        assertEquals("false", verify.params.get("backend_ensure"));
        JSONObject signedData = new JSONObject(verify.params.get("signed_data"));
        assertEquals(p.fpid, signedData.getString("obfuscatedAccountId"));
        assertEquals(orderId, signedData.getString("obfuscatedProfileId"));
        // An empty owned list means the purchase was consumed.
        assertTrue(p.owned("gems_1000").isEmpty());

        // the BI payment KPI event with the verified amount, and the payment log of the verification
        String googleOrder = signedData.getString("orderId");
        // Google's order id is not the SDK's provider order id: the KPI event carries Google's as
        // transaction_id, and the payment log carries the SDK's.
        JSONObject kpi = p.awaitEvent("caltanix-demo.core", "payment", e -> e.toString().contains(googleOrder));
        assertEquals(p.fpid, kpi.getString("user_id"));
        JSONObject payment = kpi.getJSONObject("properties");
        assertEquals("0.99", payment.getString("amount"));
        assertEquals("USD", payment.getString("currency"));
        assertEquals("gems_1000", payment.getString("iap_product_id"));
        assertEquals("inapp", payment.getString("iap_product_type"));
        assertEquals(googleOrder, payment.getString("transaction_id"));
        assertEquals("googleiap", payment.getString("payment_processor"));
        JSONObject log = p.awaitEvent("caltanix-demo.rum", "payment_log", e -> e.toString().contains("payment_verification_success")
                && e.toString().contains(orderId)).getJSONObject("properties");
        assertEquals("gems_1000", log.getString("product_id"));
        assertEquals("cargo-9", log.getString("through_cargo"));
        assertEquals(orderId, log.getString("provider_order_id"));
        assertEquals("googleiap", log.getString("gateWay"));

        // a product the game names non-consumable is acknowledged and stays owned; so is a subscription
        p.game.call("CGGoogleiabWrapper.setNonConsumptionProductids [\"castle_skin\"]");
        // The non-consumable list has to be set before the buy for castle_skin to be acknowledged
        // instead of consumed.
        BillingClient.setNextFlowPaid(true);
        String skinOrder = json(p.call("CGGoogleiabWrapper.buy castle_skin s2 {\"skin\":1}", "OnCreateOrderIdComplete")).getString("provider_order_id");
        assertEquals(skinOrder, json(p.game.await("OnPaymentPurchaseSuccessWithOrderId")).getString("provider_order_id"));
        List<Purchase> skins = p.owned("castle_skin");
        // Exactly one purchase, still owned, acknowledged but not consumed.
        assertEquals(1, skins.size());
        assertTrue(skins.get(0).isAcknowledged());
        BillingClient.setNextFlowPaid(true);
        p.call("CGGoogleiabWrapper.buy vip_sub_week cargo-sub", "OnCreateOrderIdComplete");
        assertEquals("vip_sub_week", json(p.game.await("OnPaymentPurchaseSuccessWithOrderId")).getString("product_id"));
        assertTrue(p.owned("vip_sub_week").get(0).isAcknowledged());

        // the ongoing orders, each once: the non-consumable and the subscription (with non-consumables named, the
        // subscriptions and then the in-app products are asked for, and each answer lists them)
        p.game.answers.clear();
        // The answers were cleared, so the list holds only the two answers of this check.
        p.game.call("CGGoogleiabWrapper.checkOngoingSubscripthonOrders");
        assertTrue(p.game.await(() -> p.game.answers.size() == 2, 15000));
        JSONArray ongoing = new JSONArray(json(p.game.answers.get(1)).getString("message"));
        // gems_1000 was consumed, so only the non-consumable and the subscription are listed.
        assertEquals(ongoing.toString(), 2, ongoing.length());
        for (int i = 0; i < ongoing.length(); i++) {
            JSONObject order = ongoing.getJSONObject(i);
            if (order.getString("product_id").equals("castle_skin")) {
                assertEquals("nonconsume", order.getString("product_type"));
            } else {
                assertEquals("vip_sub_week", order.getString("product_id"));
                assertEquals("sub", order.getString("product_type"));
                // transaction_id is Google's order id of the owned subscription.
                assertEquals(p.owned("vip_sub_week").get(0).getOrderId(), order.getString("transaction_id"));
            }
        }
        // Both answers list the same orders.
        assertEquals(p.game.answers.get(0), p.game.answers.get(1));
    }
}
