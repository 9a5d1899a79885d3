// Stand-in for Firebase components' event subscriber (firebase-components), not served here.
package events;

import java.util.concurrent.Executor;

public interface EventSubscriber {

    /** An event and what it carries. */
    interface Event {
        Object getPayload();
    }

    /** Runs for each event of the type subscribed to. */
    interface EventHandler {
        void handle(Event event);
    }

    <T> void subscribe(Class<T> type, Executor executor, EventHandler handler);
}
