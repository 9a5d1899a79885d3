// Stand-in for the analytics connector's event checks (firebase-analytics), not served here: an
// origin and an event name must be given, an event name may not start with the reserved "_", and
// the origin is added to the parameters that go out.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class c_2 {
    private c_2() {
    }

    /** Whether the origin is one that may send events. */
    public static boolean f(String origin) {
        return origin != null && !origin.isEmpty();
    }

    /** Whether the event name may be logged with these parameters. */
    public static boolean c(String name, Bundle params) {
        return name != null && !name.isEmpty() && !name.startsWith("_");
    }

    /** Whether the origin may log this event. */
    public static boolean d(String origin, String name, Bundle params) {
        return !params.containsKey("_o") || origin.equals(params.getString("_o"));
    }

    /** Marks the parameters with the origin. */
    public static void b(String origin, String name, Bundle params) {
        params.putString("_o", origin);
    }
}
