package com.selnotia.picture;

import com.selnotia.PictureImage;
import com.selnotia.image.ImageFormat;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/**
 * Makes the image of picture bytes, through javax.imageio.
 */
public class ImageLoader
{
    /**
     * The image of the bytes from the buffer's position to its limit; null when they hold no
     * image that can be read.
     */
    public PictureImage load(ByteBuffer buffer, ImageFormat format)
    {
        if (buffer == null)
            return null;
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        try
        {
            Image image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : new PictureImage(image);
        }
        catch (java.io.IOException e)
        {
            return null;
        }
    }
}
