package app.services;

/**
 * The platform's ads and analytics consent.
 */
public interface ConsentPolicy {

    /** Asks for the consent state, showing the consent form when one is required. */
    void requestConsentInfo();

    /** Whether the player must be offered a way to review the consent choice. */
    boolean isConsentRequired();

    /** Grants analytics and ads consent and turns data collection on. */
    void enableAnalyticsConsent();
}
