package com.selnotia.image;

import com.selnotia.picture.PictureObj;

/**
 * The image of a picture on a sheet: its bytes and its type (see ImageFormat).
 */
public class PictureData
{
    private final byte[] data;

    public PictureData(PictureObj picture)
    {
        this.data = picture.getData();
    }

    public byte[] getData()
    {
        return data;
    }

    public int getType()
    {
        return ImageFormat.typeOf(data, 0);
    }
}
