package com.selnotia.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A record being written into a growing little-endian byte buffer: reserve makes room before the
 * bytes are put into the buffer.
 */
public class RecordWriter
{
    private ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Makes room for count more bytes.
     */
    public void reserve(int count)
    {
        if (buffer.remaining() < count)
        {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + count))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }
}
