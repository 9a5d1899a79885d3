// Stand-in for Google Play services' platform version checks (play-services-basement), not
// served here: compares the device's SDK level with the release named.
package platform;

import android.os.Build;

public final class SdkVersions {
    private SdkVersions() {
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
