// Stand-in for the store's in-app purchases, which are not rebuilt here: nothing is bought, so
// every check answers unpaid. Only a test's own call may change that.
package app.billing;

public class Purchases {

    private boolean removedAds;

    /** Whether the player bought the removal of ads. */
    public boolean hasRemovedAds() {
        return removedAds;
    }

    /** For tests only: acts as if the removal of ads had been bought, or not. */
    public void setRemovedAdsForTest(boolean removedAds) {
        this.removedAds = removedAds;
    }
}
