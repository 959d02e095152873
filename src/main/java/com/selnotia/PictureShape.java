/*
 * Exposes the image bytes and image type of a shape whose drawing record is a PictureObj; both
 * methods throw a plain Exception with "No image found" for any other record.
 */
package com.selnotia;

import com.selnotia.biff.RecordHandle;
import com.selnotia.gif.ImageUtil;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.PictureObj;

public class PictureShape extends ShapeObj
{
    PictureShape(RecordHandle impl, short type)
    {
        super(impl, type);
    }

    /**
     * 获得图形图像流<br>
     * Gets the pictures data.
     */
    public byte[] getPictureData() throws Exception
    {
        DrawObject drawObj = grObject.getRecord();
        if (drawObj instanceof PictureObj)
        {
            return ((PictureObj) drawObj).getData();
        }
        else
        {
            throw new Exception("No image found");
        }
    }

    /**
     * 获得图形图像类型<br>
     * Gets the pictures type.
     */
    public int getPictureType() throws Exception
    {
        DrawObject drawObj = grObject.getRecord();
        if (drawObj instanceof PictureObj)
        {
            // The type is detected from the image bytes, reading from offset 0.
            return ImageUtil.getImageType(((PictureObj) drawObj).getData(), 0);
        }
        else
        {
            throw new Exception("No image found");
        }
    }
}
