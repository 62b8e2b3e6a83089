/*
 * Builds the advertising module's GDPR failure error with code 3335.
 */
package com.caltanix.sdk.advertising.gdpr;

import com.caltanix.sdk.CGError;

public class CGADGDPRError {

    private final static int AdShowGDPRError = 3335;

    public static CGError AdShowGDPRError() {
        return CGError.createUnKnowError(AdShowGDPRError, "ad module: show GDPR dialog fail");
    }
}
