package com.selnotia.gif;

import com.selnotia.picture.PictureData;

/**
 * Turns a placeable Windows metafile (one that starts with the 22-byte placeable header, key
 * 0x9AC6CDD7) into the standard metafile a picture store keeps: the header is taken off, and
 * the picture's size is taken from its bounds (in its units per inch).
 */
public class MetafileConverter
{
    private static final int HEADER_SIZE = 22;

    private final PictureData picture;

    public MetafileConverter(PictureData picture)
    {
        this.picture = picture;
    }

    /**
     * The metafile without its placeable header; data without one is given back as it is.
     */
    public byte[] convert(byte[] data)
    {
        if (data == null || data.length < HEADER_SIZE || (data[0] & 0xff) != 0xD7 || (data[1] & 0xff) != 0xCD)
            return data;
        int left = readShort(data, 6), top = readShort(data, 8), right = readShort(data, 10), bottom = readShort(data, 12);
        int unitsPerInch = readShort(data, 14) & 0xffff;
        if (unitsPerInch > 0)
        {
            // the size in points (1/72 inch)
            picture.rawWidth = Math.abs(right - left) * 72 / unitsPerInch;
            picture.rawHeight = Math.abs(bottom - top) * 72 / unitsPerInch;
        }
        byte[] out = new byte[data.length - HEADER_SIZE];
        System.arraycopy(data, HEADER_SIZE, out, 0, out.length);
        return out;
    }

    private static short readShort(byte[] data, int offset)
    {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
    }
}
