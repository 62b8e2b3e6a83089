/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.caltanix.sdk.utils;

public class PrivacyPolicyUtil {
}
