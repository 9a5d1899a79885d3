package app.model;

/**
 * Enum descriptor to photo source.
 */
public enum PhotoSource {

    /**
     * Static sources ship with the app; custom ones come from the user.
     */
    STATIC_BIG(true),

    STATIC_SMALL(true),

    CUSTOM_BIG(false),

    CUSTOM_SMALL(false);

    private PhotoSource(boolean staticSource) {
        this.staticSource = staticSource;
    }

    /** Whether this is a static photo source */
    public final boolean staticSource;
}
