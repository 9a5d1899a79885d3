package app.model;

/**
 * Targets a photo can be shared to
 */
public enum ShareTarget {

    /**
     * Values are share-type identifiers, not Android package names, despite the field name.
     */
    FACEBOOK("com.facebook.photo"),

    TWITTER("com.twitter.photo"),

    WHATSAPP("net.whatsapp.image"),

    EMAIL("public.image");

    public final String packageName;

    ShareTarget(String packageName) {
        this.packageName = packageName;
    }
}
