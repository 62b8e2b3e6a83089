package com.caltanix.sdk.payment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.account.AccountTest;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The game of the payment tests, installed with a player logged in, and what the payment stand-ins got. */
final class PaymentGame {
    /**
     * Matched with equals against the received paths, so each must be exact, trailing slash
     * included.
     */
    static final String ORDER = "/payment/provider_order/service/";
    static final String VERIFY = "/callback/googleplayiap/";
    static final String CDKEY = "/cdkey/exchange/";

    final UnityGame game;
    /**
     * Null until loggedIn() sets it; installed() alone leaves it unset.
     */
    String fpid;

    private PaymentGame(UnityGame game) {
        this.game = game;
    }

    /** Starts the game, hands the wrappers their callbacks and installs the SDK, as a Unity game does. */
    static PaymentGame installed() throws Exception {
        PaymentGame payment = new PaymentGame(new UnityGame().launch());
        payment.game.call("CGSdkWrapper.setDelegate");
        payment.game.call("CGAccountWrapper.setDelegate");
        payment.game.call("CGGoogleiabWrapper.setDelegate");
        payment.game.call("CGCdkeyWrapper.setDelegate");
        payment.game.call("CGSdkWrapper.install Sandbox");
        payment.game.await("OnSdkInstallSuccess");
        return payment;
    }

    /** Installed, with the player logged in (an express login; the payment module starts at the login). */
    static PaymentGame loggedIn() throws Exception {
        PaymentGame payment = installed();
        // A player still logged in is logged out first, so the login below ends in a fresh
        // OnLoginSuccess.
        if ((boolean) payment.game.call("CGAccountWrapper.isUserLoggedIn")) {
            payment.call("CGAccountWrapper.logout", "OnLogout");
        }
        payment.fpid = AccountTest.session(payment.call("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        return payment;
    }

    /** Logged in, with the Google Play helper started on these products (a JSON array). */
    static PaymentGame started(String products) throws Exception {
        PaymentGame payment = loggedIn();
        payment.call("CGGoogleiabWrapper.startHelper " + products, "OnPaymentInitializeSuccess");
        return payment;
    }

    /** Calls a wrapper method and waits for its answer. */
    String call(String line, String answer) throws Exception {
        // Clearing first keeps await from returning an earlier answer of the same name; any count
        // of answers a test keeps has to be taken after this.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    List<BackendStandIn.Received> received(String path) {
        return game.backend.getReceived().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    BackendStandIn.Received last(String path) {
        List<BackendStandIn.Received> requests = received(path);
        // Throws IndexOutOfBoundsException when no request was received on that path.
        return requests.get(requests.size() - 1);
    }

    /** The purchases of the product that the billing stand-in holds as owned, asked as any billing client asks. */
    List<Purchase> owned(String productId) {
        // A client of its own, separate from the game's; its connection result is ignored.
        BillingClient client = BillingClient.newBuilder(game.activity.get()).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<Purchase> owned = new ArrayList<>();
        // Both product types are queried, so subscriptions are found as well.
        for (String type : new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS}) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, purchases) -> owned.addAll(purchases));
        }
        // Idling the main looper runs the async query callbacks before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first product of each purchase is compared.
        return owned.stream().filter(p -> p.getProducts().get(0).equals(productId)).collect(Collectors.toList());
    }

    /** Waits for an event of that tag and name that the log agent took and that matches. */
    JSONObject awaitEvent(String tag, String name, Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<>();
        // found fills only on the poll that succeeds, because earlier polls matched nothing;
        // found.get(0) is the earliest matching event.
        if (!game.await(() -> BiEndpoints.getEvents().stream().filter(e -> e.tag.equals(tag)
                && e.json.optString("event").equals(name) && match.test(e.json)).peek(e -> found.add(e.json)).count() > 0, 15000)) {
            throw new AssertionError("no " + tag + " " + name);
        }
        return found.get(0);
    }

    static JSONObject json(String answer) throws Exception {
        // Cuts everything up to the first '[' and a trailing ']': "Name[{\"a\":1}]" gives {"a":1}.
        return new JSONObject(answer.replaceAll("^[^\\[]*\\[|\\]$", ""));
    }

    static JSONObject error(String answer) throws Exception {
        // The error field is itself JSON text.
        return new JSONObject(json(answer).getString("error"));
    }

    static int errorCode(String answer) throws Exception {
        return error(answer).getInt("errorCode");
    }
}
