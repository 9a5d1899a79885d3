package installations;

import com.google.firebase.installations.InstallationTokenResult;

import tasks.AsyncResult;

/** Provides installation ids and tokens. */
public interface InstallationProvider {

    /** Gets the installation ID. */
    AsyncResult<String> getInstallationId();

    /** Gets an installation token, optionally forcing a refresh. */
    AsyncResult<InstallationTokenResult> getAuthToken(boolean forceRefresh );
}
