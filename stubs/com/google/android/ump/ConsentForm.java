// Stand-in for UMP's consent form (user-messaging-platform), not served here.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
