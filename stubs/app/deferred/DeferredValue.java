// Stand-in for Firebase components' value provider (firebase-components), not served here.
package app.deferred;

public interface DeferredValue<T> {
    T get();
}
