/*
 * Runnable that loads an interstitial ad from fixed inputs. run builds the request from the stored
 * AdRequest and passes it, with the listener, to l60.f. An IllegalStateException is caught and
 * reported under the tag "InterstitialAd.load" rather than leaving run.
 */
package app.ads2;

import com.google.android.gms.internal.ads.l60;
import com.google.android.gms.internal.ads.yd0;

public final class InterstitialLoadTask implements java.lang.Runnable {
    public final android.content.Context context;
    public final java.lang.String adUnitId;
    public final com.google.android.gms.ads.AdRequest request;
    public final app.ads2.AdRequestBase listener;

    public InterstitialLoadTask(android.content.Context context, java.lang.String adUnitId, com.google.android.gms.ads.AdRequest request, app.ads2.AdRequestBase listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final void run() {
        android.content.Context context = this.context;
        java.lang.String adUnitId = this.adUnitId;
        com.google.android.gms.ads.AdRequest request = this.request;
        app.ads2.AdRequestBase listener = this.listener;
        try {
            // Building and loading both sit inside the try, so an IllegalStateException from
            // either ends in the catch below and not on the executing thread.
            new l60(context, adUnitId).f(request.createRequest(), listener);
        } catch (IllegalStateException e) {
            yd0.c(context).b(e, "InterstitialAd.load");
        }
    }
}
