// Stand-in for Play's update options (app-update), not served here.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {

    public final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }
}
