// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform),
// not served here and not rebuilt: consent is already obtained, no form needs showing, and the
// player may review the choice.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
