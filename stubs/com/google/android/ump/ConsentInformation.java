// Stand-in for UMP's consent information (user-messaging-platform), not served here: the status
// is OBTAINED and an update succeeds at once.
package com.google.android.ump;

import android.app.Activity;

/**
 * Every answer here is fixed and the request parameters are ignored, while UMP itself fetches
 * consent information over the network and answers from it.
 */
public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public int getConsentStatus() {
        return ConsentStatus.OBTAINED;
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
