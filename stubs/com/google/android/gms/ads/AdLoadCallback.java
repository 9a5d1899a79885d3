// Stand-in for Google Mobile Ads' load callback (play-services-ads), not served here.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
