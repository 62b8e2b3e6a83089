package com.caltanix.sdk.payment;

import static com.caltanix.sdk.payment.PaymentGame.CDKEY;
import static com.caltanix.sdk.payment.PaymentGame.ORDER;
import static com.caltanix.sdk.payment.PaymentGame.VERIFY;
import static com.caltanix.sdk.payment.PaymentGame.error;
import static com.caltanix.sdk.payment.PaymentGame.errorCode;
import static com.caltanix.sdk.payment.PaymentGame.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.CGError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Google Play purchases through CGGoogleiabWrapper after an express login: the order and the unpaid flow, the order's
 * through cargo, the refused buys, a purchase left unverified and completed on retry, and paymentServerApi; the CD key
 * exchange through CGCdkeyWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Test
    public void anUnpaidPurchaseMakesTheOrderAndAnswersCanceled() throws Exception {
        PaymentGame p = PaymentGame.started("[\"gems_100\",\"gems_500\"]");
        // Counted first: an unpaid flow must add no verification.
        int verified = p.received(VERIFY).size();

        // buy PRODUCT CARGO: the order is made with the cargo, then the flow ends unpaid
        JSONObject order = json(p.call("CGGoogleiabWrapper.buy gems_100 cargo-1", "OnCreateOrderIdComplete"));
        assertEquals("gems_100", order.getString("product_id"));
        assertEquals("cargo-1", order.getString("through_cargo"));
        // The order answer comes first, then the canceled error for the same product.
        JSONObject canceled = error(p.game.await("OnPaymentPurchaseError"));
        assertEquals(CGError.GoogleIabUserCanceled.getErrCode(), canceled.getInt("errorCode"));
        // paymentError is JSON text that carries the product.
        assertEquals("gems_100", new JSONObject(canceled.getString("paymentError")).getString("product_id"));
        BackendStandIn.Received created = p.last(ORDER);
        assertEquals(p.fpid, created.params.get("uid"));
        assertEquals("1001", created.params.get("appid"));
        assertEquals("gems_100", created.params.get("product_id"));
        assertEquals("cargo-1", created.params.get("through_cargo"));
        assertEquals("11", created.params.get("provider_id"));
        // bi_data is JSON text carrying a payment event.
        assertEquals("payment", new JSONObject(created.params.get("bi_data")).getString("event"));
        assertEquals(verified, p.received(VERIFY).size());
        assertTrue(p.owned("gems_100").isEmpty());

        // buy PRODUCT SERVER CARGO: the game server goes with the order; the order's cargo comes back by its id
        String orderId = json(p.call("CGGoogleiabWrapper.buy gems_500 s7 {\"role\":\"r1\",\"pack\":3}", "OnCreateOrderIdComplete"))
                .getString("provider_order_id");
        // With a server argument, the fourth field is the cargo and the server goes as appservid.
        p.game.await("OnPaymentPurchaseError");
        assertEquals("s7", p.last(ORDER).params.get("appservid"));
        JSONObject cargo = json(p.call("CGGoogleiabWrapper.getThroughCargoWithProviderOrderId " + orderId, "OnGetThroughCargoSuccess"));
        // The cargo comes back exactly as the game gave it, string for string.
        assertEquals("{\"role\":\"r1\",\"pack\":3}", cargo.getString("through_cargo"));
        assertEquals("gems_500", cargo.getString("product_id"));
        // Exactly one lookup request on that order's path.
        assertEquals(1, p.received("/cg_platform/provider_order/" + orderId + "/").size());
        // An unknown order passes on the server's code and its extra text.
        JSONObject unknown = error(p.call("CGGoogleiabWrapper.getThroughCargoWithProviderOrderId 999", "OnGetThroughCargoError"));
        assertEquals(2001, unknown.getInt("errorCode"));
        assertEquals("order not exist", unknown.getString("extra"));

        // a second buy while one is under way is refused, and so is a product the helper didn't list: no order for them
        int orders = p.received(ORDER).size();
        // Cleared by hand, because the two buys are sent without waiting between them.
        p.game.answers.clear();
        p.game.call("CGGoogleiabWrapper.buy gems_100 cargo-2");
        // Sent while the first buy is under way: refused with ProductInPurchase and makes no
        // order.
        p.game.call("CGGoogleiabWrapper.buy gems_100 cargo-3");
        assertEquals(CGError.ProductInPurchase.getErrCode(), errorCode(p.game.await("OnPaymentPurchaseError")));
        assertEquals("cargo-2", json(p.game.await("OnCreateOrderIdComplete")).getString("through_cargo"));
        // Two errors: the refusal, and the first buy ending unpaid.
        assertTrue(p.game.await(() -> p.game.answers.stream().filter(a -> a.contains("OnPaymentPurchaseError")).count() == 2, 15000));
        // gems_9 was never given to startHelper.
        assertEquals(CGError.GoogleBillingBuyingSKUNotInDetailList.getErrCode(),
                errorCode(p.call("CGGoogleiabWrapper.buy gems_9 cargo-4", "OnPaymentPurchaseError")));
        // Only the cargo-2 buy made an order.
        assertEquals(orders + 1, p.received(ORDER).size());
    }

    @Test
    public void aPurchaseLeftUnverifiedIsCompletedOnRetry() throws Exception {
        PaymentGame p = PaymentGame.started("[\"gems_50\"]");

        // the payment server is down: three tries, then the game is told; the purchase stays owned, not consumed
        p.game.backend.fail(VERIFY);
        // The path keeps failing until recover() is called.
        int before = p.received(VERIFY).size();
        BillingClient.setNextFlowPaid(true);
        String orderId = json(p.call("CGGoogleiabWrapper.buy gems_50 cargo-5", "OnCreateOrderIdComplete")).getString("provider_order_id");
        assertEquals(CGError.FailedToConnectPaymentServer.getErrCode(), errorCode(p.game.await("OnPaymentPurchaseError")));
        // One purchase, exactly three verification tries.
        assertEquals(3, p.received(VERIFY).size() - before);
        // Neither consumed nor acknowledged while unverified.
        assertFalse(p.owned("gems_50").get(0).isAcknowledged());

        // back up: the retry verifies it with its order and consumes it
        p.game.backend.recover(VERIFY);
        // p.call clears the answers, so the earlier error cannot be taken for this retry's answer.
        JSONObject paid = json(p.call("CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands", "OnPaymentPurchaseSuccessWithOrderId"));
        assertEquals("gems_50", paid.getString("product_id"));
        assertEquals(orderId, paid.getString("provider_order_id"));
        // The retry verifies with the order id of the original buy.
        assertEquals(orderId, p.last(VERIFY).params.get("provider_order_id"));
        assertTrue(p.owned("gems_50").isEmpty());
    }

    @Test
    public void paymentServerApiSendsAPurchaseTheGameHandsInForVerification() throws Exception {
        PaymentGame p = PaymentGame.started("[\"gems_20\"]");
        // An unpaid buy, used only to get an order id; its error is awaited so the buy is over
        // before paymentServerApi.
        String orderId = json(p.call("CGGoogleiabWrapper.buy gems_20 cargo-20", "OnCreateOrderIdComplete")).getString("provider_order_id");
        p.game.await("OnPaymentPurchaseError");

        // {amount, currency_code, signature, purchase_info_json}: sent for verification at the game's amount
        String purchase = new JSONObject().put("orderId", "GPA.1111-2222").put("productId", "gems_20")
                .put("purchaseToken", "token-20").put("purchaseState", 0).put("obfuscatedProfileId", orderId).toString();
        // amount and currency_code are sent as given, not taken from the product list.
        String data = new JSONObject().put("amount", "1.49").put("currency_code", "EUR").put("signature", "sig-20")
                .put("purchase_info_json", purchase).toString();
        int sent = p.received(VERIFY).size();
        p.game.call("CGGoogleiabWrapper.paymentServerApi " + data);
        // Waits for a new verification request beyond the count taken above.
        assertTrue(p.game.await(() -> p.received(VERIFY).size() > sent, 15000));
        BackendStandIn.Received verify = p.last(VERIFY);
        assertEquals("1.49", verify.params.get("amount"));
        assertEquals("EUR", verify.params.get("currency_code"));
        assertEquals("sig-20", verify.params.get("signature"));
        // signed_data is the purchase_info_json text unchanged.
        assertEquals(purchase, verify.params.get("signed_data"));
        assertEquals(p.fpid, verify.params.get("uid"));
        assertNull(verify.params.get("provider_order_id"));

        // a broken JSON, or one that is no object, is no purchase: nothing is sent
        p.game.call("CGGoogleiabWrapper.paymentServerApi {\"amount\":");
        p.game.call("CGGoogleiabWrapper.paymentServerApi []");
        // Only the valid call above added a request.
        assertEquals(sent + 1, p.received(VERIFY).size());
    }

    @Test
    public void cdKeysAreExchangedOnceForThePlayerOrTheGamesRole() throws Exception {
        PaymentGame p = PaymentGame.loggedIn();
        // The login alone allows CD keys; the Google Play helper is not needed.
        assertEquals(true, p.game.call("CGCdkeyWrapper.cdKeyCanMakePurchases"));

        // exchange KEY CHANNEL SECTION CARGO false: for the player's fpid; the cargo comes back
        JSONObject exchanged = json(p.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0001 ch1 sec1 cargo-1 false", "OnExchangeSuccess"));
        assertEquals("CALTANIX-GIFT-0001", exchanged.getString("cd_key"));
        assertEquals("cargo-1", exchanged.getString("through_cargo"));
        // With the role flag false, uid and fpid are both the player's fpid.
        BackendStandIn.Received request = p.last(CDKEY);
        assertEquals("CALTANIX-GIFT-0001", request.params.get("cdkey"));
        assertEquals(p.fpid, request.params.get("uid"));
        assertEquals(p.fpid, request.params.get("fpid"));
        assertEquals("1001", request.params.get("game_id"));
        assertEquals("ch1", request.params.get("channel"));
        assertEquals("sec1", request.params.get("section"));
        assertEquals("cargo-1", request.params.get("through_cargo"));
        assertEquals("cdkey-exchange-request", request.params.get("service_name"));

        // a key used before, or one the server doesn't know, answers the server's code and reason
        JSONObject used = error(p.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0001 ch1 sec1 cargo-2 false", "OnExchangeError"));
        // The server's code comes back as errorCode, and its reason as JSON text in extra.
        assertEquals(2102, used.getInt("errorCode"));
        assertEquals("cdkey already used", new JSONObject(used.getString("extra")).getString("reason"));
        // For a CD key, paymentError's product_id carries the key.
        assertEquals("CALTANIX-GIFT-0001", new JSONObject(used.getString("paymentError")).getString("product_id"));
        JSONObject unknown = error(p.call("CGCdkeyWrapper.exchange NO-SUCH-KEY ch1 sec1 cargo-3 false", "OnExchangeError"));
        assertEquals(2101, unknown.getInt("errorCode"));
        assertEquals("cdkey not exist", new JSONObject(unknown.getString("extra")).getString("reason"));
        // no key: refused before any request
        int requests = p.received(CDKEY).size();
        // An empty key is refused before any request is sent.
        assertEquals(CGError.CdKeyIsEmptyFailed.getErrCode(), errorCode(p.call("CGCdkeyWrapper.exchange \"\" ch1 sec1 cargo-4 false", "OnExchangeError")));
        assertEquals(requests, p.received(CDKEY).size());

        // exchange KEY CHANNEL SECTION CARGO SERVER true: for the game's role (set by logUserInfoUpdate) on that server
        p.game.call("CGSdkWrapper.logUserInfoUpdate s1 role9 Knight 12 3 false");
        assertEquals("cargo-5", json(p.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0002 ch2 sec2 cargo-5 s9 true", "OnExchangeSuccess"))
                .getString("through_cargo"));
        // uid is the role set by logUserInfoUpdate and fpid stays the player's; the exchange's own
        // server, s9, goes as appservid.
        assertEquals("role9", p.last(CDKEY).params.get("uid"));
        assertEquals(p.fpid, p.last(CDKEY).params.get("fpid"));
        assertEquals("s9", p.last(CDKEY).params.get("appservid"));

        // one exchange at a time: a second call while one is under way sends nothing and gets no answer
        p.game.answers.clear();
        // Answers are cleared so the count below holds only this pair.
        p.game.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0003 ch1 sec1 cargo-6 false");
        // Sent while the first exchange is under way: dropped with no request and no answer.
        p.game.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0004 ch1 sec1 cargo-7 false");
        assertEquals("CALTANIX-GIFT-0003", json(p.game.await("OnExchangeSuccess")).getString("cd_key"));
        assertEquals(1, p.game.answers.size());
        // The last request is the first key, so the second one sent nothing.
        assertEquals("CALTANIX-GIFT-0003", p.last(CDKEY).params.get("cdkey"));
    }
}
