/*
 * Decides when, and which, registered interstitial handler is shown. tick preloads every handler
 * at most once per 10 seconds. scheduleShow checks the interval and a random roll, then posts
 * showNext to the main looper. showNext picks the highest-priority loaded handler and advances
 * nextAd through the list; lastShowTime, nextAd and lastShownAd carry over between calls.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.JigsawAndroidActivity;

import app.data.InputHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util.AdConfig;

public class InterstitialScheduler {


    private final List<InputHandler> ads = new ArrayList<>();
    private final JigsawAndroidActivity activity;
    private final Random random = new Random(System.currentTimeMillis());
    private long lastCheckTime = 0;
    private long lastShowTime = 0;
    private InputHandler lastShownAd;

    private InputHandler nextAd;

    public InterstitialScheduler(final JigsawAndroidActivity activity) {
        this.activity = activity;
        // Backdating by three quarters of the interval makes the first show possible after a
        // quarter of it, e.g. 15000 ms for a 60000 ms interval; zero makes it possible at once.
        lastShowTime = System.currentTimeMillis() - (long) (AdConfig.getInterstitialInterval() * 0.75f);
        if (AdConfig.skipInitialDelay()) {
            lastShowTime = 0;
        }
    }



    /**
     * The nextAd check comes first, so a handler that is both next and last shown still scores 4.
     */
    private int prioridadeAd(final InputHandler ad) {
        if (!ad.isLoaded()) return -1;
        if (this.nextAd == ad) return 4;
        if (this.lastShownAd == ad) return 1;
        if (ad.isEnabled()) return 3;
        return 2;
    }
    /**
     * Wraps to the first handler when ad is last or absent; null only for an empty list.
     */
    private InputHandler nextAfter(final InputHandler ad) {
        final List<InputHandler> openAds = getAds();
        if (openAds.size() == 0) return null;
        boolean proximoVez = false;
        for (final InputHandler inter : openAds) {
            if (proximoVez) return inter;
            if (inter == ad) {
                proximoVez = true;
            }
        }
        return openAds.get(0);
    }

    private List<InputHandler> getAds() {
        return ads;
    }

    private void runScheduled() {
        showNext();
    }

    public void tick() {
        if (AdConfig.isAdFree()) return;

        //time check
        final long systemCurrentTime = System.currentTimeMillis();
        // Because lastCheckTime starts at 0, the first call passes; later calls within 10000 ms of
        // it return early.
        if (this.lastCheckTime + 10_000 > systemCurrentTime) return;
        this.lastCheckTime = systemCurrentTime;

        this.preloadAll();
    }

    private void preloadAll() {
        if (AdConfig.isAdFree()) return;

        if (!activity.services.platform.hasInternet()) return;

        for (final InputHandler ad : ads) {
            ad.load();
        }
    }

    private void showNext() {
        final List<InputHandler> openAds = getAds();
        if (openAds.size() == 0) return;
        if (activity.services.purchases.hasRemovedAds()) return;

        //cria se não tiver
        if (this.nextAd == null) {
            this.nextAd = openAds.get(this.random.nextInt(openAds.size()));
        }

        int maiorPri = -1;
        InputHandler maiorPriAd = null;
        for (final InputHandler ad : openAds) {
            if (!ad.isLoaded()) continue;
            // Strict greater-than keeps the earliest handler in list order on ties.
            final int sPri = prioridadeAd(ad);
            if (sPri > maiorPri) {
                maiorPri = sPri;
                maiorPriAd = ad;
            }
        }
        //maior prioridade
        if (maiorPriAd == null) return;
        try {
            maiorPriAd.show();
        } catch (final Exception ex) {
            Log.d(getClass().getName(),"showInterstitialImmediatelly - Exception ", ex);
        }
        // These run even when show threw, so the rotation still advances.
        this.lastShownAd = maiorPriAd;
        //prxima vez
        this.nextAd = nextAfter(this.nextAd);
        this.lastShowTime = System.currentTimeMillis();
    }


    public void addAd(final InputHandler ad) {
        this.ads.add(ad);
    }

    public void scheduleShow() {
        if (AdConfig.isAdFree()) return;
        final int sizeAds = getAds().size();
        if (sizeAds == 0) return;
        if (activity.services.purchases.hasRemovedAds()) return;

        final long systemCurrentTime = System.currentTimeMillis();
        if (this.lastShowTime + AdConfig.getInterstitialInterval() > systemCurrentTime) return;

        // Stamped before the roll, so a failed roll also waits a full interval.
        this.lastShowTime = System.currentTimeMillis();

        //chance to show
        if (!activity.services.platform.getPackageName().contains("jigsaw.lite")) {
            int chance = 200;
            // Values 0 to 200 pass: 201 of 1000, about 20 percent.
            int sorteio = random.nextInt(1000);
            if (sorteio > chance) return;
        }


        //show after 1.2s
        final InterstitialScheduler pointer = this;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The delayed call rechecks the list and ad removal but not the interval.
        mainHandler.postDelayed(pointer::runScheduled, 1_200);
    }






}
