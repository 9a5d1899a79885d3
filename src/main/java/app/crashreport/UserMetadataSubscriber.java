package app.crashreport;

import app.events.EventSubscriber;
import app.metadata.UserMetadata;

/**
 * Rollouts subscriber that holds the {@link UserMetadata} it was created with.
 */
public final class UserMetadataSubscriber implements EventSubscriber {
    /**
     * Set once in the constructor and kept for the subscriber's lifetime.
     */
    private final UserMetadata userMetadata;

    public UserMetadataSubscriber(UserMetadata metadata) {
        this.userMetadata = metadata;
    }
}
