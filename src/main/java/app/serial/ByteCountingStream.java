/*
 * Counts the bytes passed to write while discarding them; getByteCount reports the running total.
 */
package app.serial;

import java.io.OutputStream;

/**
 * Output stream that discards all written bytes and only counts them.
 */
final class ByteCountingStream extends OutputStream {

    private long byteCount = 0;

    long getByteCount() {
        return byteCount;
    }

    @Override
    public void write(final int oneByte) {
        byteCount++;
    }

    @Override
    public void write(final byte[] buffer) {
        byteCount += buffer.length;
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) {
        // Rejects ranges outside the buffer, including offset + length overflowing int to a
        // negative value, before counting length bytes.
        if (offset < 0 || offset > buffer.length || length < 0 || (offset + length) > buffer.length || (offset + length) < 0) {
            throw new IndexOutOfBoundsException();
        }

        byteCount += length;
    }
}
