package com.caltanix.sdk.rum;

import java.io.Serializable;

/**
 * one queued RUM message of RumStorageSmart, stored with the queue in the app's files
 */
public class RumDequeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String timeStamp;
    /**
     * the event json (or several, one a line), prefixed by its RumType name
     */
    public String element;
}
