package com.caltanix.sdk.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;

/** Stands for the game's Unity activity: forwards its lifecycle to CGSdk the way a game does. */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarded after super, so the activity is set up before the SDK uses it.
        CGSdk.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // as Unity's activity does: the game's intent becomes the one it was brought back with
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker, camera, cropper and gallery results reach the SDK only through this forward.
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forward, permission requests would never answer the game.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
