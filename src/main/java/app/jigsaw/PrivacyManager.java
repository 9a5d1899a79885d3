/*
 * Records privacy consent choices and opens the policy pages. acceptPrivacy logs the agreement,
 * stores it in settings and enables analytics consent. setPersonalized stores the ad
 * personalization choice, marks agreed and tells the ad provider to update its consent.
 */
package app.jigsaw;

import app.core.JigsawGame;
import app.model.AnalyticsEvent;
import app.model.Language;
import app.util.RotationTable;
import java.util.Locale;

public class PrivacyManager {

	public boolean agreed = false;
	public boolean personalized = true;
	private final JigsawGame context;

	public PrivacyManager(JigsawGame context) {
		this.context = context;
	}

	/**
	 * Falls back to EN when the current language is not in RotationTable.languages, so page links
	 * only use those languages.
	 */
	private Language getLanguage() {
		for (Language language : RotationTable.languages) {
			if (language == context.language)
				return language;
		}
		return Language.EN;
	}

	public void acceptPrivacy() {
		context.recordAction(AnalyticsEvent.UI_PRIVACYAGREE);
		context.settingsStore.setPrivacyPolicyAccepted();
		context.platform.getConsentPolicy().enableAnalyticsConsent();
	}

	public void setPersonalized(boolean personalized) {
		this.personalized = personalized;
		this.agreed = true;
		context.platform.getAdProvider().updateConsent();
	}

	public boolean isConsentGiven() {
		return context.platform.getConsentPolicy().isConsentRequired();
	}

	public void openPrivacyPolicy() {
		// The XXX placeholder becomes the lower-case language name; for example, EN gives en.
		String url = "http://www.puzzlestudio.example/privacy_litejigsaw_XXX.html"
				.replace("XXX", getLanguage().name().toLowerCase(Locale.ROOT));
		context.openUrl(url);
	}

	public void openTermsOfService() {
		String url = "http://www.puzzlestudio.example/tos_litejigsaw_XXX.html"
				.replace("XXX", getLanguage().name().toLowerCase(Locale.ROOT));
		context.openUrl(url);
	}

	public void resetConsent() {
		context.platform.getConsentPolicy().requestConsentInfo();
	}
}
