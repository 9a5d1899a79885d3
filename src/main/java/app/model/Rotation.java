/*
 * Quarter-turn piece rotations, each with its angle in degrees and a stored index; next steps
 * clockwise and wraps around.
 */
package app.model;

public enum Rotation {

    NO_ROTATION(0f, 0),

    CLOCK_90(90f, 1),

    CLOCK_180(180f, 2),

    CLOCK_270(270f, 3);

    private Rotation(float degrees, int index) {
        this.degrees = degrees;
        this.index = index;
    }

    public static Rotation fromIndex(int index) {
        for (Rotation rotation : Rotation.values()) {
            if (rotation.index == index)
                return rotation;
        }

        // Unknown indexes, such as 4 or -1, fall back to NO_ROTATION instead of null.
        return NO_ROTATION;
    }

    public final float degrees;

    public final int index;

    public Rotation next() {
        int currentIndex = ordinal();
        int lastIndex = values().length;
        // Uses ordinal, which matches index in declared order; CLOCK_270 gives (3 + 1) % 4 = 0,
        // which is NO_ROTATION.
        int nextIndex = (currentIndex + 1) % lastIndex;
        return values()[nextIndex];
    }
}
