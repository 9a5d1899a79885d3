// Stand-in for Crashlytics' static session data (firebase-crashlytics), not served here: the app,
// operating system and device that a session runs on.
package app.report;

public final class SessionInfo {
}
