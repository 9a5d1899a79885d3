// Stand-in for Google Mobile Ads' ad request (play-services-ads), not served here: it keeps the
// network extras, such as "npa" for non-personalized ads.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    /** The request as the internal loader takes it. */
    public AdRequest createRequest() {
        return this;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapter) {
        return extras.get(adapter);
    }

    public static class Builder {

        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(extras));
        }
    }
}
