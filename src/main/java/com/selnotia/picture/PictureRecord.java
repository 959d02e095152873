package com.selnotia.picture;

import com.selnotia.util.Guid;

/**
 * A picture kept once in a book's picture store: its bytes, the guid it is found by, and the
 * trailer byte written after it.
 */
public class PictureRecord implements PictureEntry
{
    public Guid guid;
    public byte[] data;
    public int trailer;

    public PictureRecord(Guid guid, byte[] data, int trailer)
    {
        this.guid = guid;
        this.data = data;
        this.trailer = trailer;
    }

    public byte[] getData()
    {
        return data;
    }

    public Guid getKey()
    {
        return guid;
    }

    public void clear()
    {
        data = new byte[0];
        trailer = 0;
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(guid.bytes);
    }
}
