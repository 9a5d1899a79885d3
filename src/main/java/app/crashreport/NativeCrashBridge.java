/*
 * Stands in for a native crash component that arrives later through a Deferred. When the deferred
 * value resolves, the callback registered in the constructor stores it in an atomic reference.
 * Until then, the queries answer false and getSessionFiles returns an object whose getters all
 * return null. openSession is handed to whenAvailable rather than being checked against the
 * reference, so it reaches the real component through the Deferred.
 */
package app.crashreport;

import app.deferred.Deferred;
import app.deferred.DeferredValue;
import app.jigsaw.Logger;
import app.report.ReportFiles.NativeAppInfo;
import app.report.SessionInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of the native component that defers some calls until the
 * underlying native component is registered.
 */
public final class NativeCrashBridge implements NativeComponent {
    /**
     * One instance serves every caller while no component is set; it holds no state.
     */
    private static final SessionFiles noOpSession = new NullSessionFiles();
    /**
     * Stays null until onNativeComponentAvailable runs. The atomic reference lets the callback
     * publish the component to readers on other threads.
     */
    private final AtomicReference<NativeComponent> nativeComponent =
            new AtomicReference<>(null);
    private final Deferred<NativeComponent> deferredComponent;

    public NativeCrashBridge(Deferred<NativeComponent> deferredComponent) {
        this.deferredComponent = deferredComponent;

        deferredComponent.whenAvailable(this::onNativeComponentAvailable);
    }

    private void onNativeComponentAvailable(DeferredValue<NativeComponent> provider) {
        Logger.info("Crashlytics native component now available.");
        nativeComponent.set(provider.get());
    }

    private static void openSessionNative(String sessionId, String appId, long timestamp,
                                          SessionInfo info,
                                          DeferredValue<NativeComponent> provider) {
        provider.get().openSession(sessionId, appId, timestamp, info);
    }

    @Override
    public void openSession(String sessionId, String appId, long timestamp, SessionInfo info) {
        Logger.info("Deferring native open session: " + sessionId);
        // The lambda captures all four arguments, so the deferred call runs with the same values
        // it was given here.
        deferredComponent.whenAvailable(provider -> openSessionNative(sessionId, appId, timestamp,
                info, provider));
    }

    @Override
    public SessionFiles getSessionFiles(String sessionId) {
        final NativeComponent maybeComponent = nativeComponent.get();
        SessionFiles sessionFiles;
        // Before the component arrives, callers get the null-returning files object rather than
        // null, so they can call its getters without checking the object itself.
        if (maybeComponent == null) {
            sessionFiles = noOpSession;
        } else {
            sessionFiles = maybeComponent.getSessionFiles(sessionId);
        }
        return sessionFiles;
    }

    @Override
    public boolean isAvailable() {
        NativeComponent component = nativeComponent.get();
        // Both checks are needed: the result is false while no component is set, and otherwise it
        // is the component's own answer.
        return component != null && component.isAvailable();
    }

    @Override
    public boolean hasCrashDataFor(String sessionId) {
        NativeComponent component = nativeComponent.get();
        return component != null && component.hasCrashDataFor(sessionId);
    }

    private static final class NullSessionFiles implements SessionFiles {

        @Override
        public File getMinidumpFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getCustomFile() {
            return null;
        }

        @Override
        public NativeAppInfo getNativeAppInfo() {
            return null;
        }

        @Override
        public File getAppFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }

        @Override
        public File getFilesDirectory() {
            return null;
        }
    }
}
