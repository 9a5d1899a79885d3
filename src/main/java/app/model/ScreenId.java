package app.model;

/**
 * Screens of the app, each with a short code.
 */
public enum ScreenId {

    /**
     * Codes are not unique: MATCH and NEW_START_MATCH both use "MA", so mapping a code back to a
     * screen is ambiguous.
     */
    SPLASH("SH"),

    MATCH("MA"),

    SELECT_THEME("ST"),

    SELECT_PHOTOS("SP"),

    DOWNLOAD_ALL_PHOTOS("DP"),

    CREATE_CUSTOM_PHOTO("CU"),

    NEW_START_MATCH("MA"),

    NEW_LOADING_MATCH("LO");

    private ScreenId(String code) {
        this.code = code;
    }

    public final String code;
}
