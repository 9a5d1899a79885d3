// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), not served here: it
// keeps the events, user properties and consent it is given and writes them to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events are kept even while collection is off, where the Firebase SDK drops them, and nothing
 * reaches Google Analytics.
 */
public class FirebaseAnalytics {

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    /** The names of the events logged, oldest first. */
    public final List<String> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();
    public final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    public boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        Log.i("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params));
    }

    /**
     * Names go unchecked, where the SDK rejects invalid ones.
     */
    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i("FirebaseAnalytics", "user property " + name + " = " + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseAnalytics", "collection enabled " + enabled);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> settings) {
        consent.putAll(settings);
        Log.i("FirebaseAnalytics", "consent " + settings);
    }
}
