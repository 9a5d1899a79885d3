package app.ads;

/**
 * The platform's ads: the banner at the bottom of the screen and the interstitials.
 */
public interface AdProvider {

    /** Starts the ads SDK; the banner and interstitials are set up on the next refreshAds after it. */
    void startAdInit();

    /** Sets the ads up once the SDK is ready, and later preloads interstitials. */
    void refreshAds();

    /** Schedules an interstitial to show shortly, when one is loaded and its interval has passed. */
    void scheduleInterstitial();

    void onIdle();

    /** Percent of the screen height that the banner covers. */
    float getBannerHeightPercent();

    /** Shows the banner. */
    void showBanner();

    /** Hides the banner. */
    void hideBanner();

    /** The player changed the personalized-ads choice. */
    void updateConsent();
}
