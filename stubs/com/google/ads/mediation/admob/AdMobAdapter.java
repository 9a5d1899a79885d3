// Stand-in for AdMob's own mediation adapter (play-services-ads), not served here: only its class
// names the extras bundle of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
