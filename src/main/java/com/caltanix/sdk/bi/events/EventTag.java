/*
 * Kinds of bi events; getTagSuffix lowercases the name, e.g. Core gives ".core".
 */
package com.caltanix.sdk.bi.events;

import java.util.Locale;

public enum EventTag {
    //CGSDK定义的事件
    Core,
    //游戏自定义的事件
    Custom,
    Backend;

    public String getTagSuffix() {
        return "." + name().toLowerCase(Locale.getDefault());
    }
}
