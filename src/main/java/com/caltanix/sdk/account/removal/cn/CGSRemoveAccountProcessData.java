package com.caltanix.sdk.account.removal.cn;

/**
 * The step of the China edition's account removal flow that the game asks to continue with.
 */
public class CGSRemoveAccountProcessData {
}
