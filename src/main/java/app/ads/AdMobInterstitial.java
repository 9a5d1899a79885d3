package app.ads;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import app.core.JigsawAndroidActivity;

import app.data.InputHandler;

/**
 * AdMob interstitial behind the InputHandler interface: load requests a load, isLoaded reports
 * whether an ad is ready, show shows it.
 */
public class AdMobInterstitial extends InputHandler {

    private final JigsawAndroidActivity activity;

    private InterstitialAd loadedAd = null;

    private boolean canLoad = true;

    /**
     * Negative start values mean no failure recorded and no load delay pending.
     */
    private long lastFailureTime = -999999;

    private long nextLoadTime = -999999;

    public AdMobInterstitial(final JigsawAndroidActivity activity) {
        super();
        this.activity = activity;

        load();
    }
    //load ad
    private void loadAd() {
        if (this.loadedAd != null) return;

        // Unblocks loading if a failure was recorded over 2 minutes ago, so canLoad can never stay
        // false for good once a failure has been seen.
        if (this.lastFailureTime > 0 && this.lastFailureTime + (2 * 60_000) < System.currentTimeMillis()) {
            this.canLoad = true;
        }

        //time check
        if (!this.canLoad) return;
        if (this.nextLoadTime > System.currentTimeMillis()) return;

        //load
        this.canLoad = false;
        this.nextLoadTime = System.currentTimeMillis() + 20_000;
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without personalized consent the request carries "npa" = "1" for non-personalized ads.
        if (!activity.services.consent.personalized) {
            Bundle extras = new Bundle();
            //Decide if should show personalized ads
            extras.putString("npa", "1");
            builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        final AdRequest adRequest = builder.build();

        InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        canLoad = true;
                        // A failed load may retry after 20 seconds.
                        nextLoadTime = System.currentTimeMillis() + 20_000;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        loadedAd = interstitialAd;
                    }
                });
    }

    //show
    private void showLoadedAd() {
        if (this.loadedAd == null) return;
        this.loadedAd.show(activity);

        // Stops reloads until the full-screen callback releases the ad.
        this.canLoad = false;
        this.nextLoadTime = System.currentTimeMillis() + 20_000;
    }



    //implements
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Ready only once an ad has loaded and not yet been released by a full-screen callback.
        return this.loadedAd != null;
    }

    @Override
    public void load() {
        //try load
        if (this.loadedAd != null) return;
        final AdMobInterstitial pointer = this;
        // Loading is posted to the UI thread, so the callers' thread does not matter.
        activity.runOnUiThread(() -> {
            pointer.loadAd();
        });
    }

    @Override
    public void show() {
        // show
        if (this.loadedAd == null) return;

        // Set the ad reference to null so you don't show the ad a second time.
        this.loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d("TAG", "The ad was dismissed.");
                // Each outcome drops the spent ad and allows the next load after 5 seconds.
                loadedAd = null;
                canLoad = true;
                nextLoadTime = System.currentTimeMillis() + 5000;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                Log.d("TAG", "The ad failed to show.");
                loadedAd = null;
                canLoad = true;
                nextLoadTime = System.currentTimeMillis() + 5000;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                loadedAd = null;
                canLoad = true;
                nextLoadTime = System.currentTimeMillis() + 5000;
                Log.d("TAG", "The ad was shown.");
            }
        });

        //show ad
        final AdMobInterstitial pointer = this;
        // The callback is set before showing, so the outcome always clears loadedAd.
        activity.runOnUiThread(() -> {
            pointer.showLoadedAd();
        });
    }
}
