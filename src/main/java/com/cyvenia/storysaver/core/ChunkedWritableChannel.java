/*
 * Buffers channel writes in a one-million-byte array and writes them to the wrapped stream in
 * large chunks, so many small writes become few stream writes. When incoming bytes do not fit,
 * write first sends what is pending, empties the array and then copies. close sends the remainder
 * and marks the channel closed but leaves the stream itself open.
 */
package com.cyvenia.storysaver.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Collects writes in a fixed in-memory buffer and flushes it to the stream when full or on close.
 */
public class ChunkedWritableChannel implements WritableByteChannel {
    private final OutputStream out;
    /**
     * Caps the size of any single write: a ByteBuffer with more than 1,000,000 remaining bytes can
     * never fit, even after a flush.
     */
    private final byte[] buffer = new byte[1000 * 1000];
    private final ByteBuffer byteBuffer;
    private boolean open = true;

    public ChunkedWritableChannel(OutputStream out) {
        this.out = out;
        byteBuffer = ByteBuffer.wrap(buffer);
    }

    /**
     * Sends bytes 0 up to the current position without moving the position. IOException is
     * rethrown unchecked because the write and close methods here do not declare it.
     */
    private void flushBuffer() {
        try {
            out.write(buffer, 0, byteBuffer.position());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        flushBuffer();
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public int write(ByteBuffer bb) {
        int inBufferCount = bb.remaining();
        // Example: with 999,000 bytes pending, a 2,000-byte write does not fit, so the 999,000 are
        // flushed, the buffer is cleared, and the 2,000 are copied.
        if (inBufferCount > byteBuffer.remaining()) {
            flushBuffer();
            ((Buffer) byteBuffer).clear();
            if (inBufferCount > byteBuffer.remaining()) {
                throw new BufferOverflowException();
            }
        }
        byteBuffer.put(bb);
        // Reports every remaining byte as written, because put consumes all of them.
        return inBufferCount;
    }
}
