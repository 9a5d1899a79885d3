// Stand-in for the measurement SDK's internal client (play-services-measurement), not served here
// and not rebuilt: it hands out the measurement API, with data collection on unless the given
// settings turn it off.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementApi;

public class v2_2 {
    private final MeasurementApi api;

    private v2_2(boolean dataCollectionEnabled) {
        api = new MeasurementApi(dataCollectionEnabled);
    }

    public static v2_2 g(Context context, String appId, String origin, String name, Bundle settings) {
        return new v2_2(settings == null || settings.getBoolean("dataCollectionDefaultEnabled", true));
    }

    public MeasurementApi A() {
        return api;
    }
}
