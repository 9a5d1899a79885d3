// Stand-in for Remote Config's interop (firebase-remoteconfig-interop), not served here and not
// rebuilt: it keeps the subscribers of each namespace, with no rollouts to send them.
package app.remoteconfig;

import app.events.EventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfig {
    public final Map<String, List<EventSubscriber>> subscribers = new HashMap<>();

    public void addSubscriber(String namespace, EventSubscriber subscriber) {
        subscribers.computeIfAbsent(namespace, key -> new ArrayList<>()).add(subscriber);
    }
}
