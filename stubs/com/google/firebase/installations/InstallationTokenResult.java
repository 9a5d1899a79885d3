// Stand-in for Firebase installations' auth token (firebase-installations-interop), not served
// here.
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
}
