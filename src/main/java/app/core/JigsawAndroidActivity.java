package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import app.billing.Purchases;
import app.jigsaw.PrivacyManager;
import app.platform.BannerAdController;
import app.platform.PhotoPicker;

/**
 * The Android start: builds the platform and the game, starts LibGDX in a layout that also holds
 * the ad banner, and hands the activity's lifecycle and results to them.
 */
public class JigsawAndroidActivity extends AndroidApplication {

    /** Request code of the gallery picker. */
    public static final int PICK_PHOTO_REQUEST = 1337;

    /** What the ads code asks of the app: the platform, the purchases and the consent choice. */
    public static class Services {
        /**
         * The same platform the activity keeps; consent is the game's own privacy manager.
         */
        public final AndroidPlatform platform;
        public final Purchases purchases;
        public final PrivacyManager consent;

        Services(AndroidPlatform platform, Purchases purchases, PrivacyManager consent) {
            this.platform = platform;
            this.purchases = purchases;
            this.consent = consent;
        }
    }

    public JigsawGame game;
    public FrameLayout bannerContainer;
    public Services services;
    private AndroidPlatform platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform is initialized before the game gets it in its constructor.
        platform = new AndroidPlatform(this);
        platform.initialize();
        game = new JigsawGame(platform);
        // Services takes game.privacy, so it can only be built once the game exists.
        services = new Services(platform, new Purchases(), game.privacy);

        FrameLayout root = new FrameLayout(this);
        // LibGDX's view goes in first; the banner container, added after it, draws on top.
        root.addView(initializeForView(game, new AndroidApplicationConfiguration()));
        bannerContainer = new FrameLayout(this);
        root.addView(bannerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Ads start only after setContentView, once both views exist.
        platform.getAdProvider().startAdInit();
    }

    /** Runs on LibGDX's thread, where the game changes its screens. */
    public void runOnMainThread(Runnable runnable) {
        postRunnable(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        banner().resumeBanner();
        // The game's hook is posted to LibGDX's thread instead of running on the UI thread of
        // onResume.
        postRunnable(game::onAppResumed);
    }

    @Override
    protected void onPause() {
        // The banner pauses before super.onPause() pauses LibGDX; on resume the order is reversed.
        banner().pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The banner and the platform are released before the activity itself goes.
        banner().destroyBanner();
        platform.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, is passed on as null. The exporter must be a
        // PhotoPicker here, or the cast throws.
        if (requestCode == PICK_PHOTO_REQUEST) {
            ((PhotoPicker) platform.getExporter()).handlePhotoPicked(resultCode == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    /**
     * On Android the ad provider must also be a BannerAdController, or the cast throws.
     */
    private BannerAdController banner() {
        return (BannerAdController) platform.getAdProvider();
    }
}
