package app.crashreport;

import app.report.SessionInfo;

/**
 * The native (NDK) crash handler: opens sessions and tells which of them hold crash data.
 */
public interface NativeComponent {
    void openSession(String sessionId, String appId, long timestamp, SessionInfo info);

    /**
     * The files of one session, by the same id given to openSession.
     */
    SessionFiles getSessionFiles(String sessionId);

    boolean isAvailable();

    boolean hasCrashDataFor(String sessionId);
}
