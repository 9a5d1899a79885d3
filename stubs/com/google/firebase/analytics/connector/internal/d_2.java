// Stand-in for an analytics connector listener (firebase-analytics), not served here: it ties the
// callback to the measurement API it listens on.
package com.google.firebase.analytics.connector.internal;

import analytics.AnalyticsBridge;
import measurement.MeasurementApi;

public class d_2 {
    public final MeasurementApi api;
    public final AnalyticsBridge.EventCallback callback;

    public d_2(MeasurementApi api, AnalyticsBridge.EventCallback callback) {
        this.api = api;
        this.callback = callback;
    }
}
