// Plain stand-in for Google Play services' ConnectionResult (a device service, not rebuilt): the status codes of Play services availability.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
