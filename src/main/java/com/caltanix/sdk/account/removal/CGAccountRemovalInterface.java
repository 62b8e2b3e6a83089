/*
 * Lets the game register the delegate that receives account removal results.
 */
package com.caltanix.sdk.account.removal;

public interface CGAccountRemovalInterface {

    void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate);
}
