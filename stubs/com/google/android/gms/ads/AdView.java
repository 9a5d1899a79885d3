// Stand-in for Google Mobile Ads' banner view (play-services-ads), not served here and not
// rebuilt: a plain grey strip of the banner's size that "loads" at once, with no ad in it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        if (adListener != null) {
            // Always reports a load, never a failure; the real AdView may fail.
            post(adListener::onAdLoaded);
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (adSize.getHeight() * density));
    }
}
