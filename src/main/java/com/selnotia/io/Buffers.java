package com.selnotia.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian byte buffers over record data.
 */
public final class Buffers
{
    private Buffers()
    {
    }

    /**
     * A little-endian buffer over the whole array.
     */
    public static ByteBuffer wrap(byte[] data)
    {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Moves the buffer's position forward by count bytes.
     */
    public static void skip(ByteBuffer buffer, int count)
    {
        buffer.position(buffer.position() + count);
    }
}
