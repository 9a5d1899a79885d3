/*
 * Defers attaching a rollouts subscriber to RemoteConfig until the Deferred supplies it. register
 * wraps the given UserMetadata in a UserMetadataSubscriber and asks the Deferred to call
 * registerSubscriber, which subscribes it under the "firebase" key.
 */
package app.crashreport;

import app.deferred.Deferred;
import app.deferred.DeferredValue;
import app.jigsaw.Logger;
import app.metadata.UserMetadata;
import app.remoteconfig.RemoteConfig;

/**
 * Registers a {@link UserMetadataSubscriber} with the deferred remote config
 * once it becomes available.
 */
public class RolloutsRegistrar {
    private final Deferred<RemoteConfig> deferredRegistry;

    public RolloutsRegistrar(Deferred<RemoteConfig> registryProvider) {
        this.deferredRegistry = registryProvider;
    }

    private static void registerSubscriber(UserMetadataSubscriber subscriber,
                                           DeferredValue<RemoteConfig> provider) {
        provider.get().addSubscriber("firebase", subscriber);
        Logger.info("Registering RemoteConfig Rollouts subscriber");
    }

    public void register(UserMetadata metadata) {
        // A null metadata is logged and ignored, so no subscriber is created or queued.
        if (metadata == null) {
            Logger.info("Didn't successfully register with UserMetadata for " +
                    "rollouts listener");
            return;
        }
        final UserMetadataSubscriber subscriber = new UserMetadataSubscriber(metadata);
        deferredRegistry.whenAvailable(provider -> registerSubscriber(subscriber, provider));
    }
}
