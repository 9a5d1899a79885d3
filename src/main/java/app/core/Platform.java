/*
 * Lists what the game needs from its host: asset and database factories, ad, consent and export
 * services, device and install facts, analytics and crash reporting, sharing, store links and
 * posting to the UI thread. JigsawGame takes one implementation in its constructor and calls
 * attachGame on it before building anything else.
 */
package app.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.assets.AssetManager;
import app.services.Exporter;
import app.ads.AdProvider;
import app.services.ConsentPolicy;
import app.database.DynamicDatabase;
import app.database.StaticDatabase;
import app.model.AnalyticsEvent;
import app.model.ShareTarget;
import app.model.StoreType;

public interface Platform {
    AssetManager createLocalAssetManager();
    /**
     * Called first by JigsawGame's constructor, so an implementation can keep the game for later
     * calls.
     */
    void attachGame(JigsawGame game);
    String getLanguageCode();
    DynamicDatabase createDynamicDatabase();
    StaticDatabase createStaticDatabase();
    Exporter getExporter();
    AdProvider getAdProvider();
    ConsentPolicy getConsentPolicy();
    String getPackageName();
    StoreType getInstallSource();
    boolean isPremium();
    boolean hasInternet();

    /** Whether something of the platform (an ad, a form, another app) covers the game. */
    boolean isBusy();

    /** An id of this device, sent with the reports to the game's server. */
    String getDeviceId();

    void reportException(Exception e);
    void logEvent(String event);

    void runOnUiThread(Runnable runnable);

    boolean isTablet();

    String getShareText(ShareTarget t);
    boolean isShareEnabled(ShareTarget t);
    void shareImage(ShareTarget eType, FileHandle file);
    void requestReview();
    void openStoreToRate();

    void trackScreen(String screen);
    void logAction(AnalyticsEvent eventType);
    void setUserProperty(String key, String value);

    void clearState();

    int getVersionCode();

    app.model.Platform getPlatformType();
}
