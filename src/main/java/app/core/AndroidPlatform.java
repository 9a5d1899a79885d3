/*
 * Implements the platform interface on Android. It connects the game to Firebase analytics and
 * crash reporting, and answers device queries: network, screen size, device id, version, language
 * and installer. It also opens store pages, starts the Play update flow and shares screenshots
 * through a chooser. JigsawGame's constructor calls attachGame, and initialize then sets up
 * Firebase and the share flags; before initialize and after shutdown, every analytics and crash
 * call is dropped. Ads, consent and export go to helper objects built in the constructor, and
 * attachGame gives each of them the game. Store links and sharing read this.game, so they need
 * attachGame to have run.
 */
package app.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.Gdx;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.jigsaw.Logger;
import app.services.Exporter;
import app.ads.AdProvider;
import app.services.ConsentPolicy;
import app.platform.ConsentManager;
import app.platform.BannerAdController;
import app.platform.PhotoPicker;
import app.database.AndroidDynamicDatabase;
import app.database.AndroidStaticDatabase;
import app.database.DynamicDatabase;
import app.database.StaticDatabase;
import app.model.AnalyticsEvent;
import app.model.ShareTarget;
import app.model.StoreType;
import app.util.AdConfig;

import java.util.Objects;

import java.util.List;
import java.util.Locale;

public class AndroidPlatform implements Platform {
    private final JigsawAndroidActivity activity;
    /**
     * The banner ad controller, which getAdProvider hands out; attachGame stores the game in its
     * settings field.
     */
    private final BannerAdController fileStoreImpl;
    /**
     * The consent manager, which getConsentPolicy hands out; attachGame gives it the game as well.
     */
    private final ConsentManager prefsImpl;
    /**
     * The photo picker, which getExporter hands out as the game's exporter.
     */
    private final PhotoPicker assetsImpl;
    /**
     * Set by initialize and cleared by shutdown; each logging method checks it for null before
     * use.
     */
    public FirebaseAnalytics analytics;
    public FirebaseCrashlytics crashReporter;
    /**
     * Flags read by isShareEnabled. They stay false, so no target can be shared, until initialize
     * sets them all true.
     */
    private boolean shareAllowedFacebook;
    private boolean rateAllowedEmail;
    private boolean rateAllowedTwitter;
    private boolean rateAllowedWhatsapp;
    /**
     * Set by attachGame and null before that; storeUrlPrefix, openStoreToRate, onUpdateResult and
     * shareImage read it.
     */
    private JigsawGame game;

    public AndroidPlatform(JigsawAndroidActivity activity) {
        this.activity = activity;
        this.fileStoreImpl = new BannerAdController(activity, this);
        this.prefsImpl = new ConsentManager(activity, this);
        this.assetsImpl = new PhotoPicker(activity, this);
    }

    /**
     * Maps the install source from the game's platform to the prefix that openStoreToRate puts
     * before the package name. Play and side-loaded installs get the market scheme, desktop gets
     * the Play web page, Amazon gets its web page, and any other source gets null.
     */
    private String storeUrlPrefix() {
        switch (this.game.platform.getInstallSource()) {
            case ANDROID_LOCALLY_INSTALLED_APK:
            case ANDROID_STORE_GOOGLE_PLAY:
                return "market://details?id=";
            case DESKTOP_LOCALLY_INSTALLED:
                return "http://play.google.com/store/apps/details?id=";
            case ANDROID_STORE_AMAZON:
                return "http://www.amazon.com/gp/mas/dl/android?p=";
            default:
                return null;
        }
    }

    /**
     * Success callback of requestReview. It starts the update flow only when availability is 2 and
     * an update of type 1 is allowed, and records the request first. 5432 is the request code the
     * activity's result comes back with. If the intent can't be sent, the error is logged and
     * nothing else happens.
     */
    private void onUpdateResult(AppUpdateManager updateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(1))) {
            this.game.recordAction(AnalyticsEvent.UI_REQ_APP_UPDATE);
            try {
                updateManager.startUpdateFlowForResult(appUpdateInfo, 1, this.activity, 5432);
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
                Gdx.app.error(this.getClass().getName(), "checkForAppUpdate: Failed to start app update intent", ex);
            }
        }
    }

    /**
     * Failure callback of requestReview; it only logs the error.
     */
    private void onUpdateFailure(Exception result) {
        result.printStackTrace();
        Gdx.app.error(this.getClass().getName(), "checkForAppUpdate: On failure listener: ", result);
    }

    @Override
    public void logAction(AnalyticsEvent eventType) {
        // Both clients must be present, so nothing is sent before initialize or after shutdown.
        // Each event goes to analytics as an event and to the crash log as a line. Names
        // containing INDEX are also echoed to the local log.
        if (this.analytics != null && this.crashReporter != null) {
            this.analytics.logEvent(eventType.name(), null);
            this.crashReporter.log(eventType.name());
            if (eventType.name().contains("INDEX")) {
                Gdx.app.log(this.getClass().getSimpleName(), "sendEvent: " + eventType.name());
            }
        }
    }

    /**
     * Must run before any logging. It starts Firebase, takes the analytics and crash clients, and
     * enables every share target.
     */
    public void initialize() {
        FirebaseApp.initializeApp(this.activity);
        this.analytics = FirebaseAnalytics.getInstance(this.activity);
        this.crashReporter = FirebaseCrashlytics.getInstance();
        this.shareAllowedFacebook = true;
        this.rateAllowedEmail = true;
        this.rateAllowedTwitter = true;
        this.rateAllowedWhatsapp = true;
    }

    /**
     * Dropping the clients turns every later logging call into a no-op.
     */
    public void shutdown() {
        this.analytics = null;
        this.crashReporter = null;
    }

    @Override
    public void reportException(Exception e) {
        // Only the crash client is needed here, so exceptions are still recorded even if analytics
        // is absent.
        if (this.crashReporter == null) {
            return;
        }

        this.crashReporter.recordException(e);
    }

    @Override
    public void logEvent(String event) {
        if (this.analytics != null && this.crashReporter != null) {
            this.analytics.logEvent(event, null);
            this.crashReporter.log(event);
        }
    }

    @Override
    public void clearState() {
    }

    @Override
    public void requestReview() {
        // Checks for an app update. Play is asked for update info; the result goes to
        // onUpdateResult and an error goes to onUpdateFailure. The lookup is asynchronous, so this
        // method returns before either callback runs.
        AppUpdateManager manager = AppUpdateManagerFactory.create(this.activity);
        manager.getAppUpdateInfo().addOnSuccessListener(result -> {
            this.onUpdateResult(manager, result);
        }).addOnFailureListener(e -> {
            this.onUpdateFailure(e);
        });
    }

    @Override
    public boolean isShareEnabled(ShareTarget t) {
        // Email, Twitter and WhatsApp read the rate flags; any target not listed returns false.
        switch (t) {
            case FACEBOOK:
                return this.shareAllowedFacebook;
            case EMAIL:
                return this.rateAllowedEmail;
            case TWITTER:
                return this.rateAllowedTwitter;
            case WHATSAPP:
                return this.rateAllowedWhatsapp;
        }

        return false;
    }

    @Override
    public String getLanguageCode() {
        // The default locale's language code, which the game's detectLanguage matches against its
        // languages.
        return Locale.getDefault().getLanguage();
    }

    @Override
    public AdProvider getAdProvider() {
        return this.fileStoreImpl;
    }

    @Override
    public ConsentPolicy getConsentPolicy() {
        return this.prefsImpl;
    }

    @Override
    public void openStoreToRate() {
        String url;
        StoreType storeName = this.game.platform.getInstallSource();
        // Amazon installs first try the Amazon app scheme. Only if opening it throws do they fall
        // back to the web link from storeUrlPrefix. Play and side-loaded installs open the market
        // link; desktop and iOS sources only log.
        switch (storeName) {
            case ANDROID_STORE_AMAZON:
                try {
                    url = "amzn://apps/android?p=" + this.getPackageName();
                    this.game.openUrl(url);
                    break;
                } catch (Throwable ex) {
                    Gdx.app.error(this.getClass().getSimpleName(), "openNativeStoreToRate: Failed to rate on new URL, will fallback to old URL. ", ex);

                    try {
                        url = this.storeUrlPrefix() + this.getPackageName();
                        this.game.openUrl(url);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                break;
            case ANDROID_STORE_GOOGLE_PLAY:
            case ANDROID_LOCALLY_INSTALLED_APK:
                url = this.storeUrlPrefix() + this.getPackageName();
                this.game.openUrl(url);
                break;
            case DESKTOP_LOCALLY_INSTALLED:
            case IOS_APPLE:
            case IOS_LOCALLY_INSTALLED:
                Gdx.app.log(this.getClass().getSimpleName(), "openNativeStoreToRate: non-Android? Store: " + storeName);
                break;
        }
    }

    @Override
    public void setUserProperty(String key, String value) {
        // The same pair goes to analytics as a user property and to the crash reporter as a custom
        // key, so crash reports carry the same context.
        if (this.analytics != null && this.crashReporter != null) {
            this.analytics.setUserProperty(key, value);
            this.crashReporter.setCustomKey(key, value);
        }
    }

    @Override
    public AssetManager createLocalAssetManager() {
        // Resolves asset paths against the app's local storage instead of the bundled internal
        // assets.
        return new AssetManager(new LocalFileHandleResolver());
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public void shareImage(ShareTarget target, FileHandle imageFile) {
        // A target that isn't enabled is ignored without any message.
        if (!this.isShareEnabled(target)) {
            return;
        }

        // A null file means the screenshot wasn't saved; the user sees a generic error followed by
        // the target name.
        if (imageFile == null) {
            Gdx.app.log(this.getClass().getSimpleName(), "shareScoreOn: failed to save screenshot");
            this.game.showToast(this.game.strings.getGenericErrorPhrase(75) + " " + target.name());
            return;
        }

        // Any exception while building or starting the share is printed and swallowed, and the
        // user isn't told.
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/png");
            // Only email gets a subject and body; other targets receive just the image.
            if (target == ShareTarget.EMAIL) {
                String subject = this.game.strings.getSharePuzzleMessageTitle();
                String email = this.game.strings.getSharePuzzleMessageBody();
                intent.putExtra("android.intent.extra.SUBJECT", subject);
                intent.putExtra("android.intent.extra.TEXT", email);
            }

            Context context = this.activity.getApplicationContext();
            Objects.requireNonNull(context);
            // FileProvider turns the file into a content URI under the package name plus
            // .fileprovider. That authority must match a provider declared for this app, and
            // getUriForFile throws if the file lies outside that provider's configured paths.
            Uri imageUri = FileProvider.getUriForFile(context, this.getPackageName() + ".fileprovider", imageFile.file());
            intent.putExtra("android.intent.extra.STREAM", imageUri);
            // This flag grants read access to the app that finally receives the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent choosing = Intent.createChooser(intent, "Share with " + target.name());
            // Every app that may receive the share needs read access to the image
            List<ResolveInfo> resInfoList = this.activity.getPackageManager().queryIntentActivities(choosing, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            this.activity.startActivity(choosing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DynamicDatabase createDynamicDatabase() {
        return new AndroidDynamicDatabase(this.activity);
    }

    @Override
    public boolean hasInternet() {
        try {
            // Reports online when the active network is connected or connecting. If the lookup
            // throws, it logs and answers true.
            ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.error("HAS_INTERNET_EXCEPTION", e);
            return true;
        }
    }

    @Override
    public boolean isBusy() {
        // Losing window focus counts as busy, as when a dialog, an ad or another app is in front.
        return !this.activity.hasWindowFocus();
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean isTablet() {
        boolean isTablet;
        try {
            // Masks the size bits of screenLayout, so large and extra-large screens count as
            // tablets. Any failure counts as not a tablet.
            isTablet = (this.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            Log.d(this.getClass().getName(), "isTabletScreenSize - Failed to get screen size", e);
            Logger.error("IS_TABLET_EXCEPT", e);
            isTablet = false;
        }
        return isTablet;
    }

    @Override
    public int getVersionCode() {
        int currentVersion;
        try {
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version code is reported as 0.
            currentVersion = pInfo.versionCode;
        } catch (Exception e) {
            Logger.error("GET_APP_VERSION", e);
            currentVersion = 0;
        }
        return currentVersion;
    }

    @Override
    public void trackScreen(String name) {
        // A screen view is sent as a SCREEN_VIEW action plus a SCREEN_VIEW user property holding
        // the screen name.
        this.logAction(AnalyticsEvent.SCREEN_VIEW);
        this.setUserProperty("SCREEN_VIEW", name);
    }

    /** The file type of the shared screenshot. */
    @Override
    public String getShareText(ShareTarget t) {
        return "png";
    }

    @Override
    public StaticDatabase createStaticDatabase() {
        return new AndroidStaticDatabase(this.activity);
    }

    @Override
    public StoreType getInstallSource() {
        // A store forced by AdConfig wins. Otherwise the installer package decides: no installer
        // means a side-loaded APK, a name starting with com.android means Google Play, and one
        // starting with com.amazon means Amazon. Any other installer is also treated as
        // side-loaded.
        StoreType overrideStore = AdConfig.getForcedStore();
        if (overrideStore != null) {
            return overrideStore;
        }
        String storeName = this.activity.getPackageManager().getInstallerPackageName(this.getPackageName());
        if (storeName == null) {
            return StoreType.ANDROID_LOCALLY_INSTALLED_APK;
        } else if (storeName.startsWith("com.android")) {
            return StoreType.ANDROID_STORE_GOOGLE_PLAY;
        } else {
            return storeName.startsWith("com.amazon") ? StoreType.ANDROID_STORE_AMAZON : StoreType.ANDROID_LOCALLY_INSTALLED_APK;
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Posts the task through the activity's runOnMainThread.
        this.activity.runOnMainThread(runnable);
    }

    @Override
    public app.model.Platform getPlatformType() {
        return app.model.Platform.ANDROID;
    }

    @Override
    public Exporter getExporter() {
        return this.assetsImpl;
    }

    @Override
    public String getPackageName() {
        return this.activity.getPackageName();
    }

    @Override
    public void attachGame(JigsawGame game) {
        this.game = game;
        this.activity.game = game;
        this.fileStoreImpl.settings = game;
        this.prefsImpl.settings = game;
        this.assetsImpl.game = game;
    }
}
