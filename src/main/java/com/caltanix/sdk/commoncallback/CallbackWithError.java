/*
 * Single-method callback through which a CGError is passed back to the caller.
 */
package com.caltanix.sdk.commoncallback;

import com.caltanix.sdk.CGError;

public interface CallbackWithError{
    public void callbackWithError(CGError error);
}
