/*
 * Records each lifecycle callback it receives, one name per call and in call order, for tests to
 * compare.
 */
package com.caltanix.sdk.host;

import com.caltanix.sdk.BaseModule;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A module that keeps the lifecycle calls CGDataControl hands it. */
public class SpyModule extends BaseModule {
    /**
     * Copy-on-write, so a test can iterate it while entries are being added.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void initialize(JSONObject config) {
        calls.add("initialize");
    }

    @Override
    public void onStart() {
        calls.add("onStart");
    }

    @Override
    public void onResume() {
        calls.add("onResume");
    }

    @Override
    public void onPause() {
        calls.add("onPause");
    }

    @Override
    public void onStop() {
        calls.add("onStop");
    }
}
