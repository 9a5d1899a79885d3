package app.util;

import app.model.StoreType;

/**
 * Build and debug switches. Each answers as a released build does: no reset, demo, test or debug
 * mode, no forced store, not ad-free and not premium.
 */
public final class AdConfig {

    /**
     * No instances. Every switch returns a constant, so changing one means editing its return
     * value here.
     */
    private AdConfig() {
    }

    /** Least time between two interstitials, in milliseconds. */
    public static long getInterstitialInterval() {
        // 180000 ms is three minutes.
        return 180000L;
    }

    public static boolean skipInitialDelay() {
        return false;
    }

    public static boolean isAdFree() {
        return false;
    }

    public static boolean isPremium() {
        return false;
    }

    /** A store to act as, in place of the one the app was installed from; null for none. */
    public static StoreType getForcedStore() {
        return null;
    }

    public static boolean shouldResetData() {
        return false;
    }

    public static boolean isRestoreDebugDb() {
        return false;
    }

    public static boolean isDeleteDynamicDb() {
        return false;
    }

    public static boolean isCreateStaticFromCsv() {
        return false;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isVeryEasy() {
        return false;
    }

    public static boolean isNoPieces() {
        return false;
    }

    public static boolean isBlocked() {
        return false;
    }

    public static boolean isFpsLoggingEnabled() {
        return false;
    }

    public static boolean isRatingEnabled() {
        return false;
    }

    public static boolean isDoubleTapEnabled() {
        return false;
    }

    public static boolean forceHelpDialog() {
        return false;
    }
}
