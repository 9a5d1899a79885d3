// Stand-in for Google Play services' argument checks (play-services-basement Preconditions), not
// served here.
package common;

public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }
}
