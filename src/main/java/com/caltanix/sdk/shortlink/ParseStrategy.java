/*
 * Declares one method that extracts a payload from a scheme Uri.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;

public interface ParseStrategy {
    void ParseSchemePayload(Uri uri);
}
