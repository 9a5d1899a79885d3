// Stand-in for Firebase components' deferred value (firebase-components), not served here: a value
// that may arrive later, and the handlers waiting for it.
package app.deferred;

public interface Deferred<T> {

    /** Runs with the value once it is there. */
    interface Handler<T> {
        void handle(DeferredValue<T> value);
    }

    /** Calls the handler when the value is there, at once if it already is. */
    void whenAvailable(Handler<T> handler);
}
