// Stand-in for the Kotlin runtime's equality check (kotlin-stdlib Intrinsics), which the crash
// report classes call under this name.
package app.check;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
