/*
 * Generic reply wrapper: success flag string defaulting to "0", plus result or error.
 */
package com.caltanix.sdk.bean.base;

import com.caltanix.sdk.webviewutil.CGSWebError;

public class BaseResponse<T> {
    public String success = "0";
    public T result;
    public CGSWebError error;
}
