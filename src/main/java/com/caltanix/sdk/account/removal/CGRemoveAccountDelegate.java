/*
 * Callbacks through which the game receives the outcome of each account removal step. The three
 * status callbacks share one shape: the account's fpid, its general removal state, a numeric
 * status and an error.
 */
package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

public interface CGRemoveAccountDelegate {

    void onRequestAccountRemovalStatusCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);

    void onRevokeAccountRemovalCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);

    void onRemoveAccountCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error);

    /**
     * Delivers the account types the player can verify with, together with an error.
     */
    void onRequestValidSocialListCallback(List<CGAccountType> typeList, CGError error);

    void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo removalAccountInfo, CGError error);

    void onUserAccountDeleteProcessUICallback(CGError error, String fpid);
}
