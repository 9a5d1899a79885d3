/*
 * Drives an AdMob banner and a queue of interstitials for the game. startAdInit initializes Mobile
 * Ads once on a background thread. Its completion callback enables ads and raises pendingShow. The
 * next refreshAds then adds an interstitial to the scheduler and builds the banner on the UI
 * thread, and every later refresh only ticks the scheduler. Banner visibility is kept in the
 * bannerHidden flag and applied to the view on the UI thread, both on request and whenever a
 * banner load succeeds or fails. When the ad-free config is on, most entry points return at once.
 */
package app.platform;

import com.badlogic.gdx.Gdx;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import app.core.JigsawAndroidActivity;

import app.ads.AdMobInterstitial;
import app.ads.InterstitialScheduler;
import app.util.AdConfig;
import app.core.AndroidPlatform;
import app.core.JigsawGame;
import app.jigsaw.Logger;
import app.ads.AdProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Random;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class BannerAdController implements AdProvider, OnInitializationCompleteListener {

    /**
     * Must be assigned before initialization completes, since the callback sets its ads flag and
     * every banner load reads its privacy choice.
     */
    public JigsawGame settings;
    private final JigsawAndroidActivity activity;
    private AdView bannerView;
    private final AndroidPlatform appState;
    private final InterstitialScheduler adManager;
    /**
     * Time in milliseconds when the banner ad was last opened, recorded by the banner listener,
     * which takes an open as a click.
     */
    protected long lastClickTime;
    private final Random random = new Random(System.currentTimeMillis());
    /**
     * Wanted banner state, set by hideBanner and showBanner and applied to the view only through
     * updateBannerVisibility.
     */
    private boolean bannerHidden = false;
    private boolean pendingShow = false;
    /**
     * Guards startAdInit so that the init thread is started at most once.
     */
    private boolean initStarted = false;
    /**
     * Volatile because the initialization callback writes it and the game and UI threads read it;
     * until it is true, the show, visibility and interstitial paths do nothing.
     */
    private volatile boolean adEnabled = false;


    public BannerAdController(JigsawAndroidActivity activity, AndroidPlatform appState) {
        this.activity = activity;
        // The scheduler exists from construction, but interstitials are added only on the first
        // refresh after initialization.
        adManager = new InterstitialScheduler(activity);
        this.appState = appState;
    }

    private void showBannerOnUiThread() {
        if (AdConfig.isAdFree()) {
            return;
        }
        if (!adEnabled) {
            return;
        }
        // View work must happen on the UI thread, so the banner is built there rather than on the
        // caller's thread.
        activity.runOnUiThread(this::createAndShowBanner);
    }

    private void requestAds() {
        if (AdConfig.isAdFree()) {
            return;
        }
        // Adds one interstitial to the scheduler; it is called only from the first refresh after
        // initialization.
        adManager.addAd(new AdMobInterstitial(activity));
    }

    private void createAndShowBanner() {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int screenMinSize = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
        // The shorter screen side is passed as width and twelve percent of the longer side as
        // height; on a 1080 by 1920 screen that is 1080 and (int) 230.4 = 230.
        final int maxHeight = (int) ((float) Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels) * 0.12f);
        createBanner(screenMinSize, maxHeight, displaymetrics.density);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The banner is anchored at the bottom centre of the activity's container at full width,
        // then showBanner decides whether it is shown.
        activity.bannerContainer.addView(bannerView, lp);
        showBanner();
    }

    private void initMobileAds() {
        try {
            MobileAds.initialize(
                    activity,
                    this
            );
        } catch (Exception e) {
            Logger.error("MOBILE_ADS_INIT_EXCEPT", e);
        }
    }

    private void resumeAdManager() {
        adManager.scheduleShow();
    }

    /**
     * Posts the flag-to-view update to the UI thread, where the view is set GONE while
     * bannerHidden is true and VISIBLE otherwise, and nothing happens before the banner exists.
     */
    private void updateBannerVisibility() {
        if (AdConfig.isAdFree()) {
            return;
        }
        if (!adEnabled) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doSwitchBannersVisibility();
                } catch (Exception e) {
                    Logger.error("SWITCH_BANNERS_VISIB_EXCEPT", e);
                }
            }

            private void doSwitchBannersVisibility() {
                if (bannerView == null) {
                    return;
                }
                if (bannerHidden) {
                    bannerView.setVisibility(View.GONE);
                    return;
                }
                bannerView.setVisibility(View.VISIBLE);
            }
        });
    }

    // ------ PUBLIC ------

    @Override
    public void refreshAds() {
        if (!adEnabled) {
            return;
        }
        // pendingShow is set only by the init-complete callback, so ads and the banner are created
        // once, on the first refresh after initialization, and not on every refresh.
        if (pendingShow) { // ads are set up once after the initialization has completed
            pendingShow = false;
            if (!AdConfig.isAdFree()) {
                requestAds();
                showBannerOnUiThread();
            }
            return;
        }
        // Once the banner is set up, each later refresh only advances the interstitial scheduler.
        adManager.tick();
    }

    @Override
    public float getBannerHeightPercent() {
        if (AdConfig.isAdFree()) {
            return 0;
        }
        float bannerHeight = 0f;
        // A hidden or missing banner counts as zero height, so only the fixed margin is returned.
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
            bannerHeight = Math.max(bannerView.getHeight(), 0);
        }
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Banner height as a percentage of screen height, plus a 0.2 margin: a 150 pixel banner on
        // a 2000 pixel screen gives 7.5 + 0.2 = 7.7.
        return (((bannerHeight / displaymetrics.heightPixels) * 100f) + .2f);
    }

    @Override
    public void hideBanner() {
        bannerHidden = true;
        updateBannerVisibility();
    }

    @Override
    public void scheduleInterstitial() {
        if (AdConfig.isAdFree()) {
            return;
        }
        if (!adEnabled) {
            return;
        }
        activity.runOnUiThread(this::resumeAdManager);
    }

    @Override
    public void onIdle() {
        //not implemented
    }

    //called when the Mobile Ads initialization has completed
    @Override
    public void onInitializationComplete(InitializationStatus status) {
        // This may run on the init thread, while refreshAds reads both fields on whatever thread
        // calls it; nothing here synchronizes them.
        adEnabled = true;
        pendingShow = true;
        // the game's per-frame ad refresh starts now, and its first reload sets the ads up
        settings.ads.active = true;
    }

    @Override
    public void showBanner() {
        if (AdConfig.isAdFree()) {
            return;
        }
        bannerHidden = false;
        // Unless the package name contains this substring, each call hides the banner with
        // probability 499 in 1000, since nextInt(1000) yields 0 to 999 and only 501 to 999 pass
        // the test.
        if (!appState.getPackageName().contains("jigsaw.lite")) {
            final int nextInt = random.nextInt(1000);
            if (nextInt > 500) {
                bannerHidden = true;
            }
        }
        updateBannerVisibility();
    }

    @Override
    public void updateConsent() {
        // The banner asks for a new ad with the changed personalization; interstitials read it on
        // their next load.
        if (bannerView != null) {
            activity.runOnUiThread(this::loadBannerAd);
        }
    }

    @Override
    public void startAdInit() {
        if (initStarted) {
            return;
        }
        initStarted = true;
        // Initialization runs off the UI thread, and the callback onInitializationComplete later flags pendingShow.
        new Thread(this::initMobileAds, "MobInit").start();
    }

    public void createBanner(int width, int height, float density) {
        if (AdConfig.isAdFree()) {
            return;
        }
        // Each call makes a new view and replaces the stored reference; the ad size and unit id
        // are set here.
        bannerView = new AdView(activity);
        bannerView.setAdSize(AdSize.BANNER);
        bannerView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        bannerView.refreshDrawableState();
        bannerView.setBackgroundColor(Color.TRANSPARENT);
        // The banner starts GONE and becomes visible only when a load result runs
        // updateBannerVisibility while bannerHidden is false.
        bannerView.setVisibility(View.GONE);

        // ADMOB banner loading listener
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Gdx.app.log(getClass().getSimpleName(), "ADMOB onAdClosed: ");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                // A failed load still reapplies the visibility flag, so a banner with no ad
                // follows bannerHidden just as a loaded one does.
                updateBannerVisibility();
                Gdx.app.log(getClass().getSimpleName(), "ADMOB onAdFailedToLoad: " + i.getMessage());
            }

            @Override
            public void onAdLoaded() {
                updateBannerVisibility();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Gdx.app.log(getClass().getSimpleName(), "ADMOB onAdOpened (CLICKED?): ");
                lastClickTime = System.currentTimeMillis();
            }
        });

        loadBannerAd();
    }

    private void loadBannerAd() {
        try {
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // Personalization is read at each load, so updateConsent can reload the banner with
            // the new choice.
            if (!settings.privacy.personalized) {
                //Ensure use of Non-Personalized Ads
                Bundle extras = new Bundle();
                // The "npa" extra set to "1" asks AdMob for non-personalized ads.
                extras.putString("npa", "1");
                adBuilder = adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            bannerView.loadAd(adBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the banner view's ad resources; any exception is logged rather than thrown.
     */
    public void destroyBanner() {
        try {
            if (bannerView != null) {
                bannerView.destroy();
            }
        } catch (Exception e) {
            Gdx.app.error(getClass().getSimpleName(), "banner onDestroy except: ", e);
        }
    }

    /**
     * Pause and resume forward to the view so it can stop and restart ad refresh along with the
     * activity lifecycle; before a banner exists, both do nothing.
     */
    public void pauseBanner() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void resumeBanner() {
        if (bannerView != null) {
            bannerView.resume();
        }
    }
}
