/*
 * Contract for a media channel's core. Subclasses give the channel's id and name, report and
 * perform initialization, show the exit UI and accept the game's role data. The lifecycle and
 * activity-result hooks do nothing unless overridden.
 */
package com.caltanix.sdk.mediachannel.protocal;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.GameUserData;

/**
 * The core of a CN media channel, loaded by class name from the channel's jar.
 */
public abstract class CGAbstractMediaChCore {
    public abstract int channelId();

    public abstract String channelName();

    public abstract boolean hasInitialized();

    public abstract void initMedia(CGCallback callback);

    public abstract void callMediaExitUI(CGCallback callback);

    public abstract void submitGameUserData(GameUserData gameUserData);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
