/*
 * Wraps the platform ad provider with gating and timing. Banner and reload calls are skipped when
 * AdConfig reports ad-free. Interstitial requests are rate-limited against lastShowTime, and
 * update() reloads ads at most every 45 seconds while active is true.
 */
package app.jigsaw;

import app.ads.AdProvider;
import app.core.JigsawGame;
import app.util.AdConfig;

public class AdController {
	private long lastShowTime;
	private long lastReloadTime;
	public boolean active = false;
	public long lastDismissTime = 0;
	private final JigsawGame context;

	public AdController(JigsawGame context) {
		this.context = context;
	}

	private AdProvider getProvider() {
		return context.platform.getAdProvider();
	}

	private void refreshIfStale() {
		if (lastReloadTime + 45000L > System.currentTimeMillis()) {
			return;
		}
		lastReloadTime = System.currentTimeMillis();
		loadAd();
	}

	public float getBannerHeightPercent() {
		if (isDisabled()) return 0;
		float score = getProvider().getBannerHeightPercent();
		// Provider values of 2 or less are replaced by 10 percent; for example, 1.5 becomes 10 and
		// 12 stays 12.
		return score <= 2f ? 10f : score;
	}

	public void showInterstitial() {
		getProvider().scheduleInterstitial();
	}

	public boolean isDisabled() {
		if (AdConfig.isAdFree()) return true;
		return false;
	}

	public void loadAd() {
		if (isDisabled()) return;
		getProvider().refreshAds();
	}

	public boolean wasRecentlyDismissed() {
		// True for 80 seconds after lastDismissTime.
		return lastDismissTime + 80000L >= System.currentTimeMillis();
	}

	public void showBanner() {
		if (isDisabled()) return;
		getProvider().showBanner();
	}

	/** Hides the banner. */
	public void hide() {
		if (isDisabled()) return;
		getProvider().hideBanner();
	}

	public void requestAd() {
		if (isDisabled()) return;

		long interval = AdConfig.getInterstitialInterval();

		int matchesPlayed = context.settingsStore.getMatchesFinished();
		if (matchesPlayed < 5) {
			// Fewer than five finished matches stretch the gap by 40 percent, so a 60000 ms
			// interval becomes 84000 ms.
			interval = (long)(interval * 1.40f);
		}

		if (lastShowTime + interval > System.currentTimeMillis()) {
			return;
		}

		lastShowTime = System.currentTimeMillis();
		getProvider().scheduleInterstitial();
	}

	public void update() {
		if (!active)
			return;
		getProvider().onIdle();
		refreshIfStale();
	}
}
