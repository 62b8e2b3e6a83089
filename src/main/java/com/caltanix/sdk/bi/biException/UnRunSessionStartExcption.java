package com.caltanix.sdk.bi.biException;

/**
 * thrown when a session_end event is built while no session has been started
 */
public class UnRunSessionStartExcption extends RuntimeException {

    public UnRunSessionStartExcption() {
        super("session_end without session_start");
    }
}
