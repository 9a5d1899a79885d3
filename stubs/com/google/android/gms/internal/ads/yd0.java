// Stand-in for Google Mobile Ads' internal crash reporter (play-services-ads), not served here:
// writes the reported exception to the Android log under its tag.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public class yd0 {
    private yd0() {
    }

    public static yd0 c(Context context) {
        return new yd0();
    }

    public void b(Throwable error, String tag) {
        Log.e("Ads", tag, error);
    }
}
