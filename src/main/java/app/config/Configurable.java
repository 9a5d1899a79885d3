package app.config;

import com.google.firebase.encoders.ObjectEncoder;

/**
 * Takes the encoder that writes each class.
 */
public interface Configurable<T extends Configurable<T>> {
    <U> T register(Class<U> destinationClass, ObjectEncoder<? super U> encoder);
}
