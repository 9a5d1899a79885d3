// Stand-in for Play's in-app update (com.google.android.play:app-update), not served here and
// not rebuilt: no update is ever available.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
