package installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

/** Provides installation ids and tokens. */
public interface InstallationProvider {

    /** Gets the installation ID. */
    Task<String> getInstallationId();

    /** Gets an installation token, optionally forcing a refresh. */
    Task<InstallationTokenResult> getAuthToken(boolean forceRefresh );
}
