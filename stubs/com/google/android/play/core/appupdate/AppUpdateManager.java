// Stand-in for Play's in-app update manager (app-update), not served here: it answers that no
// update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

public class AppUpdateManager {

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.forResult(new AppUpdateInfo());
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }
}
