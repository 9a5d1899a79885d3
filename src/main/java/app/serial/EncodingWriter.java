/*
 * Wraps a ProtobufEncoder builder: the constructor registers each object and value encoder from
 * the maps, plus the fallback, and write builds an encoder from them and encodes one object into
 * the stream.
 */
package app.serial;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes one object to a stream as protobuf with the given encoders; the protobuf encoder of
 * firebase-encoders-proto does the writing.
 */
final class EncodingWriter {
    private final OutputStream out;
    private final ProtobufEncoder.Builder encoders = ProtobufEncoder.builder();

    @SuppressWarnings({"unchecked", "rawtypes"})
    EncodingWriter(OutputStream out, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
                   Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder) {
        this.out = out;
        // Raw casts let the wildcard-typed map entries pass the builder's typed registerEncoder
        // methods.
        objectEncoders.forEach((type, encoder) -> encoders.registerEncoder((Class) type, (ObjectEncoder) encoder));
        valueEncoders.forEach((type, encoder) -> encoders.registerEncoder((Class) type, (ValueEncoder) encoder));
        encoders.registerFallbackEncoder(fallbackEncoder);
    }

    void write(Object source) throws IOException {
        // A new encoder is built from the builder on every call.
        encoders.build().encode(source, out);
    }
}
