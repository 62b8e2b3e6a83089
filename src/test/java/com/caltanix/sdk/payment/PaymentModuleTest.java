package com.caltanix.sdk.payment;

import static com.caltanix.sdk.payment.PaymentGame.CDKEY;
import static com.caltanix.sdk.payment.PaymentGame.errorCode;
import static com.caltanix.sdk.payment.PaymentGame.json;
import static org.junit.Assert.assertEquals;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.AccountTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment module starts at the player's login (CD keys can be exchanged from then on), and the Google Play helper
 * when the game starts it with its products as a JSON array. One test: it needs the process's first start.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentModuleTest {

    @Test
    public void thePaymentModuleStartsAtTheLoginAndTheHelperWithTheGamesProducts() throws Exception {
        PaymentGame p = PaymentGame.installed();
        // Before the login the CD key module has not started: the exchange fails at once and sends
        // no request.
        assertEquals(false, p.game.call("CGCdkeyWrapper.cdKeyCanMakePurchases"));
        assertEquals(CGError.InitCdKeyFailed.getErrCode(),
                errorCode(p.call("CGCdkeyWrapper.exchange CALTANIX-GIFT-0001 ch1 sec1 cargo-1 false", "OnExchangeError")));
        assertEquals(0, p.received(CDKEY).size());

        AccountTest.session(p.call("CGAccountWrapper.login 0", "OnLoginSuccess"));
        assertEquals(true, p.game.call("CGCdkeyWrapper.cdKeyCanMakePurchases"));
        // The helper starts only with startHelper, so a login alone does not allow purchases.
        assertEquals(false, p.game.call("CGGoogleiabWrapper.canMakePurchases"));

        // no list, or a list that is no JSON array ("id1,id2"), is an initialization error
        assertEquals(CGError.GoogleBillingProductListIsNullFormGame.getErrCode(),
                errorCode(p.call("CGGoogleiabWrapper.startHelper", "OnPaymentInitializeError")));
        // "id1,id2" is not a JSON array, so the start fails with a different code than a missing
        // list.
        assertEquals(CGError.InitGoogleIabFailed.getErrCode(),
                errorCode(p.call("CGGoogleiabWrapper.startHelper id1,id2", "OnPaymentInitializeError")));
        // A failed start leaves purchases disallowed.
        assertEquals(false, p.game.call("CGGoogleiabWrapper.canMakePurchases"));

        // ["id1","id2"]: the products as Google Play lists them (an id with "sub" is a subscription on the stand-in)
        JSONArray products = new JSONArray(json(p.call("CGGoogleiabWrapper.startHelper [\"gems_100\",\"vip_sub_month\"]",
                "OnPaymentInitializeSuccess")).getString("message"));
        assertEquals(2, products.length());
        JSONObject gems = product(products, "gems_100");
        assertEquals("inapp", gems.getString("type"));
        assertEquals("$0.99", gems.getString("price"));
        // 990000 micros / 1,000,000 = 0.99, matching the "$0.99" price.
        assertEquals(990000, gems.getLong("price_amount_micros"));
        assertEquals("USD", gems.getString("price_currency_code"));
        assertEquals("subs", product(products, "vip_sub_month").getString("type"));
        assertEquals(true, p.game.call("CGGoogleiabWrapper.canMakePurchases"));

        // nothing bought yet: no ongoing orders
        assertEquals("[]", json(p.call("CGGoogleiabWrapper.checkOngoingSubscripthonOrders", "onCheckOnGoingSubScriptOrder")).getString("message"));
    }

    /**
     * Looks up by productId and fails with the whole list when the id is missing.
     */
    private static JSONObject product(JSONArray products, String id) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id + " in " + products);
    }
}
