package analytics;

import android.os.Bundle;

/** Registers event listeners and logs events through the analytics SDK. */
public interface AnalyticsBridge {

  /** Handle returned for a registered listener */
  public interface ListenerRegistration {}

  /** Receives events as an int code and a bundle */
  public interface EventCallback {

    /**
     * origin is an int code supplied by the sender; eventData holds the event's values.
     */
    public void onEvent(int origin, Bundle eventData);
  }

  /** Registers a callback; returns null when no listener was registered */
  ListenerRegistration registerListener(String eventName, EventCallback callback);

  /** Log an event */
  void logEvent(String eventName, String eventId, Bundle eventParams);
}
