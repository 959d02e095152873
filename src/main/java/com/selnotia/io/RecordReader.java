package com.selnotia.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A record being read from its bytes in little-endian order (the counterpart of RecordWriter).
 */
public class RecordReader
{
    private final ByteBuffer buffer;

    public RecordReader(byte[] data)
    {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public int remaining()
    {
        return buffer.remaining();
    }
}
