/*
 * Declares the session operations an implementation must supply, and keeps one registered
 * implementation in a static field. setContainer replaces any earlier one, and
 * getCGSessionContainer returns null until setContainer has been called.
 */
package com.caltanix.sdk.account;

import java.util.Map;

import org.json.JSONObject;

public abstract class CGSessionContainer {

    private static CGSessionContainer container;

    protected abstract void authenticate(final CGAccountType accountType, final Map<String, String> params);

    /**
     * Overload that also takes a bind callback and a flag that selects the bind flow.
     */
    protected abstract void authenticate(final CGAccountType accountType, final Map<String, String> params, final CGAccount.tryBind itryBind, boolean isBindFlow);

    protected abstract void socialUserInfoUpdate(JSONObject jsonObject);

    protected abstract void checkSessionToNet();

    public abstract void deActive();

    protected abstract void open();

    protected abstract void toJsonString();

    protected abstract void updateGooglePGS(String player_id, String name, String token);

    public static void setContainer(CGSessionContainer sessionContainer) {
        container = sessionContainer;
    }

    public static CGSessionContainer getCGSessionContainer() {
        return container;
    }
}
