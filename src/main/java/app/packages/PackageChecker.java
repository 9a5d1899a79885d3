/*
 * Wraps a Context and its PackageManager to look up installed applications and their labels, icons
 * and permissions, and to check who is calling. Most methods are single PackageManager calls. The
 * two identity checks choose a path by the SDK level reported by SdkVersions and by whether the
 * caller is this process.
 */
package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import androidx.core.util.Pair;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import platform.SdkVersions;

public class PackageChecker {
    protected final Context context;

    public PackageChecker(Context context) {
        this.context = context;
    }

    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException{
        // Looks up the ApplicationInfo with no flags first; an unknown package throws
        // NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @ResultIgnorabilityUnspecified
    public int checkPermission(String permission, String packageName) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named package.
        return context.getPackageManager().checkPermission(permission, packageName);
    }
    /**
     * Return pair 0: The application's label 1: The application's icon.
     */
    @ResultIgnorabilityUnspecified
    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName)
            throws PackageManager.NameNotFoundException {
        // Pair.first is the label and Pair.second the icon, both taken from one ApplicationInfo
        // lookup.
        ApplicationInfo applicationInfo =
                context.getPackageManager().getApplicationInfo(packageName,/*flags=*/ 0);
        PackageManager packageManager = context.getPackageManager();
        return Pair.create(packageManager.getApplicationLabel(applicationInfo),
                packageManager.getApplicationIcon(applicationInfo));
    }

    @ResultIgnorabilityUnspecified
    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public int checkPermission(String permission) {
        // Checks the process of the current IPC call, or this app itself when no call is in
        // progress.
        return context.checkCallingOrSelfPermission(permission);
    }

    /** Return whether the calling package is an instant application. */
    public boolean isCallerInstantApp() {
        // A call from this process's own uid defers to InstantAppUtils for this app.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppUtils.isRunningAsInstantApp(context);
        }
        // Otherwise, on O and later, the caller's uid is mapped to a package name; a null name or
        // an older SDK gives false.
        if (SdkVersions.isAtLeastO()) {
            String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }

    /**
     * Checks if the given uid belongs to the requested package. Returns `true` if the uid given is
     * associated with the package name else `false` is returned.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (SdkVersions.isAtLeastKitKat()) {
            try {
                // checkPackage throws SecurityException when the uid does not own packageName,
                // which becomes false; a missing service throws NullPointerException, which is not
                // caught here.
                AppOpsManager appOpsManager =
                        (AppOpsManager)
                                context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    throw new NullPointerException(
                            "context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException securityException) {
                return false;
            }
        }
        // Fallback for older SDKs: a linear search of the packages sharing the uid; a null
        // packageName or no packages gives false.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packageName == null || packages == null) {
            return false;
        }
        for (int i = 0; i < packages.length; i++) {
            if (packageName.equals(packages[i])) {
                return true;
            }
        }
        return false;
    }

}
