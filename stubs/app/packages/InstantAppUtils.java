// Stand-in for Google Play services' instant app check (play-services-basement), not served
// here: asks the package manager, which knows instant apps from Android O on.
package app.packages;

import android.content.Context;
import android.os.Build;

final class InstantAppUtils {
    private InstantAppUtils() {
    }

    static boolean isRunningAsInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }
}
