// Stand-in for the Kotlin runtime's collection helpers (kotlin-stdlib), which the crash report
// classes call under these names.
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> List<T> filterNotNull(Iterable<T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (item != null) result.add(item);
        }
        return result;
    }

    public static <T> int sizeOrDefault(Iterable<T> items, int defaultSize) {
        return items instanceof Collection ? ((Collection<T>) items).size() : defaultSize;
    }
}
