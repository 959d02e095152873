package com.selnotia.io;

import java.nio.ByteBuffer;

/**
 * Helpers of byte buffers that records are written into (see Buffers).
 */
public final class BufferUtil
{
    private BufferUtil()
    {
    }

    /**
     * Skips count bytes, to be filled in later (such as a length written once the data is).
     */
    public static void reserve(ByteBuffer buffer, int count)
    {
        Buffers.skip(buffer, count);
    }
}
