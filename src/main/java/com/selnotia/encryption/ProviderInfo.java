/*
 * Reads and writes a provider record: a Unicode name followed by salt size, block size and hash
 * size as 4-byte integers, in the same order both ways, with the name written padded.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class ProviderInfo
{
    private String name;
    private int blockSize;
    /**
     * These defaults apply only to records built with the no-argument constructor; reading
     * replaces all four fields.
     */
    private int saltSize = 16;
    private int hashSize = 4;

    public ProviderInfo()
    {
    }

    public ProviderInfo(RandomReader stream) throws IOException
    {
        byte[] work = new byte[4];
        name = BinaryIo.readUnicodeString(stream);
        saltSize = BinaryIo.readInt32(stream, work);
        blockSize = BinaryIo.readInt32(stream, work);
        hashSize = BinaryIo.readInt32(stream, work);
    }

    public void write(RandomWriter forest) throws IOException
    {
        BinaryIo.writeUnicodeStringPadded(forest, name);
        BinaryIo.writeInt32(forest, saltSize);
        BinaryIo.writeInt32(forest, blockSize);
        BinaryIo.writeInt32(forest, hashSize);
    }

    /**
     * provider name
     */
    public void setName(String name)
    {
        this.name = name;
    }
}
