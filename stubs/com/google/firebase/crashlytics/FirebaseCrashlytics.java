// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), not served here:
// it keeps the log lines, keys and exceptions it is given and writes them to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    public final List<String> logs = new ArrayList<>();
    public final Map<String, String> customKeys = new HashMap<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public boolean collectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        logs.add(message);
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w("FirebaseCrashlytics", "recorded", throwable);
    }

    public void setCustomKey(String key, String value) {
        // No limit here; real Crashlytics keeps at most 64 keys.
        customKeys.put(key, value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
