package app.data;

/**
 * Abstract base for the interstitial ads: load, ready check, show and an enabled flag
 * that is {@code false} unless overridden.
 */
public abstract class InputHandler {

    /**
     * Shows the loaded ad.
     */
    public abstract void show();

    /**
     * Returns {@code true} once an ad is loaded.
     */
    public abstract boolean isLoaded();

    public abstract void load();

    /**
     * {@code false} unless a subclass overrides it.
     */
    public boolean isEnabled() {
        return false;
    }


}
