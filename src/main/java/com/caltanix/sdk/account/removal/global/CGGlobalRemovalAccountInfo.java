package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;

/**
 * The verified identity of a global (non-China) account removal.
 */
public class CGGlobalRemovalAccountInfo extends CGBaseRemovalAccountInfo {
}
