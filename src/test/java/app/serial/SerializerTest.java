/*
 * Tests a Serializer built with two encoders: Integer writes field 1 as a varint, and Player
 * writes its badge as field 2. Encoding 150 gives the three expected protobuf bytes, and
 * ByteCountingStream counts the same length. Encoding a Player fails because its badge is a plain
 * Object with no encoder, and the error names that type.
 */
package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import org.junit.Test;

public class SerializerTest {

    private static final FieldDescriptor SCORE = FieldDescriptor.builder("score")
            .withProperty(AtProtobuf.builder().tag(1).build()).build();

    private static final FieldDescriptor BADGE = FieldDescriptor.builder("badge")
            .withProperty(AtProtobuf.builder().tag(2).build()).build();

    /** A player whose badge is of a type that has no encoder. */
    private static class Player {
        final Object badge = new Object();
    }

    private final Serializer serializer = Serializer.builder()
            .register(Integer.class, (score, ctx) -> ctx.add(SCORE, score.intValue()))
            .register(Player.class, (player, ctx) -> ctx.add(BADGE, player.badge))
            .build();

    @Test
    public void aRegisteredEncoderWritesTheMessageAndTheCountingStreamCountsIt() throws Exception {
        byte[] bytes = serializer.encodeToBytes(150);
        // Field 1 as a varint: the tag byte, then 150 in two bytes.
        assertArrayEquals(new byte[]{0x08, (byte) 0x96, 0x01}, bytes);

        ByteCountingStream counter = new ByteCountingStream();
        serializer.encode(150, counter);
        assertEquals(bytes.length, counter.getByteCount());
    }

    @Test
    public void aTypeWithNoEncoderIsRefusedByName() {
        EncodingException refused = assertThrows(EncodingException.class, () -> serializer.encodeToBytes(new Player()));
        assertEquals("Couldn't find encoder for type java.lang.Object", refused.getMessage());
    }
}
