// Plain stand-in for the Facebook SDK's LoginBehavior (a sign-in and social service, not rebuilt).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, NATIVE_ONLY, KATANA_ONLY, WEB_ONLY, DIALOG_ONLY
}
