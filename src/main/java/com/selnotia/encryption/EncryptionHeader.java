/*
 * Reads and writes a length-prefixed binary header: a 4-byte size, eight 4-byte integers and a
 * null-terminated Unicode provider name. Reading uses the size to skip any bytes after the name,
 * and writing computes the size afterwards by seeking back to a placeholder. Both methods handle
 * the integers in the same order, so a header that is read and written again keeps its field
 * layout; the setters let a new header be built before write.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class EncryptionHeader
{
    private int algIdHash;
    private int keySize;
    private int flags;
    private int providerType;
    private int reserved1;
    private int reserved2;
    private int reserved3;
    private int algId;
    private String cspName;

    public EncryptionHeader()
    {
    }

    /**
     * The size field counts the bytes after itself, so the final seek lands just past the header
     * even when extra bytes follow the name.
     */
    public void read(RandomReader input) throws IOException
    {

        byte[] work = new byte[4];
        long headerPosition = input.getPosition();

        int headerSize = BinaryIo.readInt32(input, work);
        flags = BinaryIo.readInt32(input, work);
        // the size of the extra data, which must be 0
        reserved3 = BinaryIo.readInt32(input, work);
        algId = BinaryIo.readInt32(input, work);
        algIdHash = BinaryIo.readInt32(input, work);
        keySize = BinaryIo.readInt32(input, work);
        providerType = BinaryIo.readInt32(input, work);
        reserved1 = BinaryIo.readInt32(input, work);
        reserved2 = BinaryIo.readInt32(input, work);
        cspName = BinaryIo.readNullTerminatedUnicode(input);
        // For example, a header starting at position 100 with a stored size of 40 leaves the
        // reader at 100 + 40 + 4 = 144.
        long pos = headerPosition + headerSize + 4;
        input.seek(pos);
    }

    /**
     * Writes a zero placeholder for the size, then the fields in the order read expects, then
     * patches the size and returns the writer to the end.
     */
    public void write(RandomWriter forest) throws IOException
    {
        long startPos = forest.getPosition();
        BinaryIo.writeInt32(forest, 0);
        BinaryIo.writeInt32(forest, flags);
        BinaryIo.writeInt32(forest, reserved3);
        BinaryIo.writeInt32(forest, algId);
        BinaryIo.writeInt32(forest, algIdHash);
        BinaryIo.writeInt32(forest, keySize);
        BinaryIo.writeInt32(forest, providerType);
        BinaryIo.writeInt32(forest, reserved1);
        BinaryIo.writeInt32(forest, reserved2);
        BinaryIo.writeNullTerminatedUnicode(forest, cspName);
        long endPos = forest.getPosition();
        // the size field excludes itself
        int size = (int)(endPos - startPos) - 4;
        forest.seek(startPos);
        BinaryIo.writeInt32(forest, size);
        // Without this seek the next write would overwrite the integers that follow the size
        // field.
        forest.seek(endPos);


    }


    public void setAlgId(int algId)
    {
        this.algId = algId;
    }

    public void setAlgIdHash(int algIdHash)
    {
        this.algIdHash = algIdHash;
    }

    public int getKeySize()
    {
        return keySize;
    }

    public void setKeySize(int keySize)
    {
        this.keySize = keySize;
    }


    public void setCspName(String cspName)
    {
        if (cspName != null && cspName.length() == 0)
        {
        }
        this.cspName = cspName;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setProviderType(int providerType)
    {
        this.providerType = providerType;
    }

    public void setReserved1(int reserved1)
    {
        this.reserved1 = reserved1;
    }

    public void setReserved2(int reserved2)
    {
        this.reserved2 = reserved2;
    }

    public void setReserved3(int reserved3)
    {
        this.reserved3 = reserved3;
    }

}
