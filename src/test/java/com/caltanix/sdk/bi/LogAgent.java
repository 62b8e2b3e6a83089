package com.caltanix.sdk.bi;

import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.ContextConstantUtils;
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
        if (!game.await(() -> taken(tag, name).size() >= n, 15000)) {
            throw new AssertionError("no " + tag + " " + name + " #" + n + " in "
                    + BiEndpoints.getEvents().stream().map(e -> e.tag + " " + e.json.optString("event")).collect(Collectors.toList()));
        }
        return taken(tag, name).get(n - 1);
    }

    /** The account module's sign-in leaves the player's fpid as the current user (CGSessionPresenter). */
    static void signIn(String fpid) {
        ContextConstantUtils.getCurrentUser().setUid(fpid);
    }
}
