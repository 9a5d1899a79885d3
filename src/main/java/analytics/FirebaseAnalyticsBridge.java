/*
 * Holds one process-wide bridge that forwards analytics listener registration and event logging to
 * a MeasurementApi. getInstance builds it lazily under the class lock. For the default app it also
 * subscribes to DataCollectionChange events, so later toggles reach the delegate. registerListener
 * keeps at most one listener object per event name in the listeners map. logEvent runs a bundle
 * through three checks before passing it on.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.c_2;

import common.Checks;

import core.DataCollectionChange;

import events.EventSubscriber;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import measurement.MeasurementApi;

public class FirebaseAnalyticsBridge implements AnalyticsBridge {
    /**
     * Volatile so that the unlocked null check in getInstance sees a bridge fully written under
     * the class lock.
     */
    private static volatile AnalyticsBridge instance = null;

    /**
     * Maps each event name to its listener object; only registerListener writes it, and a name
     * that already has an entry is refused on later registration.
     */
    final Map<String, Object> listeners;
    private final MeasurementApi delegate;

    private FirebaseAnalyticsBridge(MeasurementApi delegate) {
        Checks.checkNotNull(delegate);
        this.delegate = delegate;
        this.listeners = new ConcurrentHashMap<>();
    }

    public static AnalyticsBridge getInstance(FirebaseApp app, Context context, EventSubscriber analyticsConnector) {
        Checks.checkNotNull(app);
        Checks.checkNotNull(context);
        Checks.checkNotNull(analyticsConnector);
        Checks.checkNotNull(context.getApplicationContext());
        // Checked once without the lock as a fast path and again inside it, so two first callers
        // build only one bridge.
        if (instance == null) {
            synchronized (FirebaseAnalyticsBridge.class) {
                if (instance == null) {
                    // Stays empty unless the app is the default one, in which case it carries
                    // dataCollectionDefaultEnabled.
                    Bundle configureManifestEnabledState = new Bundle(1);
                    if (app.isDefaultApp()) {
                        analyticsConnector.subscribe(DataCollectionChange.class,
                                Runnable::run, event -> {
                                    boolean analyticsEnabled =
                                            ((DataCollectionChange) event.getPayload()).enabled;
                                    synchronized (FirebaseAnalyticsBridge.class) {
                                        ((FirebaseAnalyticsBridge) Checks.checkNotNull(instance))
                                                .delegate.setDataCollectionEnabled(analyticsEnabled);
                                    }
                                });
                        configureManifestEnabledState.putBoolean(
                                "dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new FirebaseAnalyticsBridge(
                                    v2_2.g(context, null,
                                            null,
                                            null,
                                            configureManifestEnabledState)
                                            .A());
                }
            }
        }
        return instance;
    }

    private boolean hasListener(String eventName) {
        if (eventName.isEmpty()) {
            return false;
        }
        if (!listeners.containsKey(eventName)) {
            return false;
        }
        return listeners.get(eventName) != null;
    }

    @Override
    public ListenerRegistration registerListener(String eventName, EventCallback callback) {
        Checks.checkNotNull(callback);
        // A name failing c_2.f, or one that already has a listener, yields null and leaves the map
        // unchanged.
        if (!c_2.f(eventName)) {
            return null;
        }
        if (hasListener(eventName)) {
            return null;
        }
        Object eventListener = null;
        MeasurementApi delegate = this.delegate;
        // Only "fiam" and "clx" get a listener object; any other name accepted above still returns
        // null and stores nothing.
        if ("fiam".equals(eventName)) {
            eventListener = new com.google.firebase.analytics.connector.internal.b_2(delegate, callback);
        } else if ("clx".equals(eventName)) {
            eventListener = new com.google.firebase.analytics.connector.internal.d_2(delegate, callback);
        }
        if (eventListener != null) {
            listeners.put(eventName, eventListener);
            return new ListenerRegistration() {};
        }
        return null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one so the checks below always receive an object; any
        // failed check drops the event silently.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!c_2.f(origin)) {
            return;
        }
        if (!c_2.c(name, bundle)) {
            return;
        }
        if (!c_2.d(origin, name, bundle)) {
            return;
        }
        c_2.b(origin, name, bundle);
        delegate.logEvent(origin, name, bundle);
    }
}
