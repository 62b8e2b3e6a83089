package com.caltanix.sdk.bi;

import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.account.AccountTest;
import com.caltanix.sdk.host.UnityGame;

import java.util.List;
import java.util.stream.Collectors;

/** Reads back the events the log agent stand-in took, and signs a player in the way the account module does. */
final class LogAgent {
    private LogAgent() {
    }

    /** The events of that tag and name the log agent took, in the order it took them. */
    static List<BiEndpoints.Event> taken(String tag, String name) {
        return BiEndpoints.getEvents().stream()
                .filter(e -> e.tag.equals(tag) && e.json.optString("event").equals(name)).collect(Collectors.toList());
    }

    /** Waits for the n-th event (1 = the first) of that tag and name. */
    static BiEndpoints.Event await(UnityGame game, String tag, String name, int n) {
        // Waits up to 15 s. On timeout the error lists every tag and event name taken, in order.
        if (!game.await(() -> taken(tag, name).size() >= n, 15000)) {
            throw new AssertionError("no " + tag + " " + name + " #" + n + " in "
                    + BiEndpoints.getEvents().stream().map(e -> e.tag + " " + e.json.optString("event")).collect(Collectors.toList()));
        }
        // n counts from 1.
        return taken(tag, name).get(n - 1);
    }

    /** Signs a player in through the account module (express login) and gives back its fpid. */
    static String signIn(UnityGame game) throws Exception {
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGAccountWrapper.login 0");
        return AccountTest.session(game.await("OnLoginSuccess")).getString("fpid");
    }

    /** The session id's start: "a", the game id and the player's fpid, zero-padded. */
    static String sessionPrefix(String fpid) {
        // %12s pads on the left and never cuts. For example, fpid "123" gives
        // "a001001000000000123".
        return "a001001" + String.format("%12s", fpid).replace(' ', '0');
    }
}
