package app.serial;

import app.config.Configurable;
import app.config.EncoderModule;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes objects to an output stream using the encoders registered per class.
 * <p>
 * Encoders are registered through the {@link Builder}, either directly or by
 * applying an {@link EncoderModule}.
 */
public class Serializer {

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;

    Serializer(
        final Map<Class<?>, ObjectEncoder<?>> objectEncoders,
        final Map<Class<?>, ValueEncoder<?>> valueEncoders,
        final ObjectEncoder<Object> fallbackEncoder
    ) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Construct a new serializer builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Serialize a given object into the given output stream.
     *
     * @param source the source object
     * @param out the output stream
     * @throws IOException if there was an I/O exception
     */
    public void encode(final Object source, final OutputStream out) throws IOException {
        // A fresh writer per call, so no encoding state carries over between calls.
        new EncodingWriter(out, objectEncoders, valueEncoders, fallbackEncoder).write(source);
    }

    /**
     * Serialize a given object and return the result as a byte array.
     *
     * @param source the source object
     * @return the byte array with the encoded object
     */
    public byte[] encodeToBytes(final Object source) {
        final var out = new ByteArrayOutputStream();
        try {
            encode(source, out);
        } catch (final IOException e) {
            // Exception should only occur for I/O operations, but a byte array
            // output stream can't throw an exception on writing.
        }

        return out.toByteArray();
    }

    /**
     * Serializer builder for configuration of serialization behavior.
     */
    public static final class Builder implements Configurable<Builder> {

        /**
         * Used when no fallback is set, so an unregistered type fails with an EncoderException
         * naming its class.
         */
        private static final ObjectEncoder<Object> defaultEncoder =
            (o, ctx) -> throwNotFound(o, ctx);
        private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
        private ObjectEncoder<Object> fallbackEncoder = defaultEncoder;

        private static void throwNotFound(final Object o, final ObjectEncoderContext ctx) {
            throw new EncodingException(
                "Couldn't find encoder for type " + o.getClass().getCanonicalName()
            );
        }

        /**
         * Build a new serializer instance.
         *
         * @return the built serializer
         */
        public Serializer build() {
            // The maps are copied, so registering on this builder later does not change
            // serializers already built.
            return new Serializer(
                new HashMap<>(objectEncoders),
                new HashMap<>(valueEncoders),
                fallbackEncoder
            );
        }

        /**
         * The module registers its encoders on this builder, and later registrations replace
         * earlier ones for the same class.
         */
        public Builder configure(final EncoderModule module) {
            module.configure(this);
            return this;
        }

        @Override
        public <U> Builder register(final Class<U> destinationClass, final ObjectEncoder<? super U> encoder) {
            objectEncoders.put(destinationClass, encoder);
            // A class keeps only one kind of encoder, so an object encoder replaces any value
            // encoder registered for it.
            valueEncoders.remove(destinationClass);
            return this;
        }
    }
}
