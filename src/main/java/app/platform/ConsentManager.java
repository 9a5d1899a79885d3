/*
 * Sets the ads personalization flag from the User Messaging Platform consent status.
 * requestConsentInfo must run first: it stores the current status, then asks for an update. The
 * update's success callback stores the new status, shows the consent form when one is available
 * and maps the status to personalization. Its error callback falls back on the status saved in
 * settings. The settings field must be assigned before any call.
 */
package app.platform;

import com.badlogic.gdx.Gdx;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.core.JigsawAndroidActivity;

import app.core.AndroidPlatform;
import app.core.JigsawGame;
import app.services.ConsentPolicy;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.EnumMap;
import java.util.Map;

/** Responsible for ads-consent related flags. */
public class ConsentManager implements ConsentPolicy {

    public JigsawGame settings;
    private final JigsawAndroidActivity activity;
    private final AndroidPlatform appState;
    private ConsentInformation consentInfo;


    public ConsentManager(JigsawAndroidActivity activity, AndroidPlatform appState) {
        this.activity = activity;
        this.appState = appState;
    }

    private void applyStoredConsent() {
        // Falls back on the status stored by the last request: a negative value, 0 or 2 turns
        // personalization off, and any other stored value turns it on.
        final int lastConsent = settings.settingsStore.getConsentUmpStatus();
        if (lastConsent < 0 || lastConsent == 2 || lastConsent == 0) {
            Gdx.app.log(getClass().getSimpleName(), "failed to load consent, setting npa = 1: " + lastConsent);
            settings.privacy.setPersonalized(false);
        } else {
            Gdx.app.log(getClass().getSimpleName(), "failed to load consent, setting npa = 0 (accepted on a previous session): " + lastConsent);
            settings.privacy.setPersonalized(true);
        }
    }

    private void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            Gdx.app.log(getClass().getSimpleName(), "loadAndShowConsentFormIfRequired: error: " + formError.getErrorCode());
        }
        // Reapplies the flag after the form closes, whether or not it reported an error, so the
        // choice the user just made is used.
        applyNonPersonalizedAds();
    }

    private void onConsentInfoUpdated() {
        settings.settingsStore.setConsentUmpStatus(consentInfo.getConsentStatus());
        if (consentInfo.isConsentFormAvailable()) { //check if consent form is available
            requestConsentForm();
        }
        // The flag is set at once from the status known now, and set again in
        // onConsentFormDismissed once the form closes.
        applyNonPersonalizedAds();
    }

    private void onConsentError(FormError requestConsentError) {
        Gdx.app.log(getClass().getSimpleName(), "showConsentDialogUMP: error: " + requestConsentError.getErrorCode() + "   msg: " + requestConsentError.getMessage());
        applyStoredConsent();
    }

    private void requestConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, this::onConsentFormDismissed);
    }

    /**
     * Enables or disable non-personalized ads according to consent result.
     */
    private void applyNonPersonalizedAds() {
        // With no consent information yet, ads stay non-personalized; only statuses 1 and 3 enable
        // personalization.
        if (consentInfo == null) {
            settings.privacy.setPersonalized(false);
        } else if (consentInfo.getConsentStatus() == 1 || consentInfo.getConsentStatus() == 3) {
            settings.privacy.setPersonalized(true);
        } else {
            settings.privacy.setPersonalized(false);
        }
    }

    // ------ PUBLIC ------

    @Override
    public void requestConsentInfo() {
        // Requests are made without the under-age tag.
        final ConsentRequestParameters consentParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        // Stores the cached status before the update, so the error path has a value to fall back
        // on even on the first request.
        settings.settingsStore.setConsentUmpStatus(consentInfo.getConsentStatus());
        consentInfo.requestConsentInfoUpdate(activity, consentParams, this::onConsentInfoUpdated, this::onConsentError);
    }

    @Override
    public boolean isConsentRequired() {
        // Reads the consentInfo set by requestConsentInfo, so that call must come first.
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @Override
    public void enableAnalyticsConsent() {
        // Does nothing unless both analytics and the crash reporter exist; otherwise it enables
        // collection for both and grants all four listed consent types.
        if (appState.analytics != null && appState.crashReporter != null) {
            appState.analytics.setAnalyticsCollectionEnabled(true);
            appState.crashReporter.setCrashlyticsCollectionEnabled(true);
            final Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            appState.analytics.setConsent(consentSettings);
        }
    }
}
