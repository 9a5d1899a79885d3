// Stand-in for Crashlytics' user metadata (firebase-crashlytics), not served here: the keys, logs
// and user id that go with a crash report.
package app.metadata;

/**
 * Holds nothing, unlike the Crashlytics class, which keeps keys, logs and a user id.
 */
public class UserMetadata {
}
