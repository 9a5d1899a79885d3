package app.events;

/**
 * Receives the events it is subscribed to.
 */
public interface EventSubscriber {
}
