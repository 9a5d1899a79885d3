// Stand-in for Play's update information (app-update), not served here: no update is available.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    /** UPDATE_NOT_AVAILABLE */
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(AppUpdateOptions options) {
        return false;
    }
}
