// Plain stand-in for Firebase Crashlytics' FirebaseCrashlytics (a crash report service, not rebuilt): keeps the exceptions it is given.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Exception> recordedExceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Exception exception) {
        recordedExceptions.add(exception);
    }

    public synchronized List<Exception> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }
}
