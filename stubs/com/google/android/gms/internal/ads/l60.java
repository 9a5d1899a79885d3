// Stand-in for Google Mobile Ads' internal interstitial loader (play-services-ads), not served here
// and not rebuilt: it has no ads to give, so every load reports no fill on the main thread.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class l60 {
    private final String adUnitId;

    public l60(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void f(AdRequest request, AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(3, "No fill for " + adUnitId)));
    }
}
