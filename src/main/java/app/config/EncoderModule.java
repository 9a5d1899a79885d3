package app.config;

/**
 * Registers a set of encoders on a {@link Configurable}.
 */
public interface EncoderModule {
    /**
     * Adds its encoders through config.register, one call for each class.
     */
    void configure(Configurable<?> config);
}
