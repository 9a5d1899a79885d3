package app.data;

/**
 * Abstract base for puzzle input handlers: three hooks and an enabled flag
 * that is {@code false} unless overridden.
 */
public abstract class InputHandler {

    /**
     * Per-frame hook.
     */
    public abstract void onUpdate();

    /**
     * Returns {@code true} if the touch was used.
     */
    public abstract boolean onTouch();

    public abstract void onRelease();

    /**
     * {@code false} unless a subclass overrides it.
     */
    public boolean isEnabled() {
        return false;
    }


}
