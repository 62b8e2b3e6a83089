// Plain stand-in for Adjust's LogLevel (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
