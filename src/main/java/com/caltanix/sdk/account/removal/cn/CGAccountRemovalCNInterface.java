package com.caltanix.sdk.account.removal.cn;

/**
 * The China edition's account removal UI, which the removal manager hands its steps to.
 */
public interface CGAccountRemovalCNInterface {

    void continueDeleteAccountProcess(CGSRemoveAccountProcessData data);

    void reloadDDUserCenter();
}
