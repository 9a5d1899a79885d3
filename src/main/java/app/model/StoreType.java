/*
 * How the app was installed; storeBased is true for the three store-distributed entries and false
 * for the three locally installed ones.
 */
package app.model;

public enum StoreType {

    ANDROID_LOCALLY_INSTALLED_APK(false),

    ANDROID_STORE_GOOGLE_PLAY(true),

    ANDROID_STORE_AMAZON(true),

    IOS_APPLE(true),

    IOS_LOCALLY_INSTALLED(false),

    DESKTOP_LOCALLY_INSTALLED(false);

    public final boolean storeBased;

    StoreType(boolean storeBased) {
        this.storeBased = storeBased;
    }
}
