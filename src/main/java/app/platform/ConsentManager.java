package app.platform;

import com.badlogic.gdx.Gdx;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rottzgames.jigsaw.lite.JigsawAndroidActivity;

import app.core.AndroidPlatform;
import app.core.JigsawGame;
import app.services.ConsentPolicy;

import f4.c_2;
import f4.d_2;
import f4.e_2;
import f4.f_2;

import java.util.EnumMap;
import java.util.Map;

/** Responsible for ads-consent related flags. */
public class ConsentManager implements ConsentPolicy {

    public JigsawGame settings;
    private final JigsawAndroidActivity activity;
    private final AndroidPlatform appState;
    private c_2 consentInfo;


    public ConsentManager(JigsawAndroidActivity activity, AndroidPlatform appState) {
        this.activity = activity;
        this.appState = appState;
    }

    private void applyStoredConsent() {
        final int lastConsent = settings.settingsStore.getConsentStatus();
        // A stored status below zero, 0 or 2 falls back to non-personalized ads; any other stored
        // value restores personalized ads from an earlier session.
        if (lastConsent < 0 || lastConsent == 2 || lastConsent == 0) {
            Gdx.app.log(getClass().getSimpleName(), "failed to load consent, setting npa = 1: " + lastConsent);
            settings.timer.setPersonalized(false);
        } else {
            Gdx.app.log(getClass().getSimpleName(), "failed to load consent, setting npa = 0 (accepted on a previous session): " + lastConsent);
            settings.timer.setPersonalized(true);
        }
    }

    private void onConsentFormDismissed(e_2 formError) {
        if (formError != null) {
            Gdx.app.log(getClass().getSimpleName(), "loadAndShowConsentFormIfRequired: error: " + formError.a());
        }
        applyNonPersonalizedAds();
    }

    private void onConsentInfoUpdated() {
        // Persisting the status lets applyStoredConsent reuse it when a later request fails.
        settings.settingsStore.setConsentStatus(consentInfo.d());
        if (consentInfo.a()) { //check if consent form is available
            // The form is shown asynchronously, so personalization is set now and set again when
            // the form is dismissed.
            requestConsentForm();
        }
        applyNonPersonalizedAds();
    }

    private void onConsentError(e_2 requestConsentError) {
        Gdx.app.log(getClass().getSimpleName(), "showConsentDialogUMP: error: " + requestConsentError.a() + "   msg: " + requestConsentError.b());
        // On an update error the status saved by earlier sessions is used, since there is no fresh
        // consent info.
        applyStoredConsent();
    }

    private void requestConsentForm() {
        f_2.b(activity, this::onConsentFormDismissed);
    }

    /**
     * Enables or disable non-personalized ads according to consent result.
     */
    private void applyNonPersonalizedAds() {
        if (consentInfo == null) {
            settings.timer.setPersonalized(false);
        } else if (consentInfo.d() == 1 || consentInfo.d() == 3) {
            settings.timer.setPersonalized(true);
        } else {
            settings.timer.setPersonalized(false);
        }
    }

    // ------ PUBLIC ------

    @Override
    public void requestConsentInfo() {
        final d_2 consentParams = new d_2.a_2().b(false).a();
        consentInfo = f_2.a(activity);
        // Stores the cached status right away, before the network update finishes.
        settings.settingsStore.setConsentStatus(consentInfo.d());
        consentInfo.b(activity, consentParams, this::onConsentInfoUpdated, this::onConsentError);
    }

    @Override
    public boolean isConsentRequired() {
        // Requires requestConsentInfo to have run first, otherwise consentInfo is null.
        return consentInfo.c() == c_2.c_3.REQUIRED;
    }

    @Override
    public void enableAnalyticsConsent() {
        // This does nothing unless both the analytics and the crash reporter exist; when they do,
        // all four consent types are granted together.
        if (appState.analytics != null && appState.crashReporter != null) {
            appState.analytics.b(true);
            appState.crashReporter.e(true);
            final Map<FirebaseAnalytics.b_2, FirebaseAnalytics.a_2> consentSettings = new EnumMap<>(FirebaseAnalytics.b_2.class);
            consentSettings.put(FirebaseAnalytics.b_2.ANALYTICS_STORAGE, FirebaseAnalytics.a_2.GRANTED);
            consentSettings.put(FirebaseAnalytics.b_2.AD_STORAGE, FirebaseAnalytics.a_2.GRANTED);
            consentSettings.put(FirebaseAnalytics.b_2.AD_USER_DATA, FirebaseAnalytics.a_2.GRANTED);
            consentSettings.put(FirebaseAnalytics.b_2.AD_PERSONALIZATION, FirebaseAnalytics.a_2.GRANTED);
            appState.analytics.c(consentSettings);
        }
    }
}
