// Stand-in for Firebase's data collection default change event (firebase-common), not served here.
package core;

public final class DataCollectionChange {
    public final boolean enabled;

    public DataCollectionChange(boolean enabled) {
        this.enabled = enabled;
    }
}
