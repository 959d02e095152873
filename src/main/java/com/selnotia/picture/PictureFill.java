package com.selnotia.picture;

import com.selnotia.draw.Paint;
import com.selnotia.graphics.DrawingGroup;
import com.selnotia.util.Guid;

import java.nio.ByteBuffer;

/**
 * A fill with a picture of the book's picture store, found by the uid its fill properties name
 * (property 0x186, the uid from byte 8 on).
 */
public class PictureFill extends Paint
{
    private PictureData picture;

    public void load(DrawingGroup group, ShapeProperties properties)
    {
        picture = null;
        if (group == null || !properties.has((short) 0x186))
            return;
        ByteBuffer blip = properties.getBuffer((short) 0x186);
        if (blip.limit() >= 24)
            picture = group.pictures.getPicture(new Guid(blip.array(), 8));
    }

    /**
     * The picture the fill shows, or null when the store has none for it.
     */
    public PictureData getPicture()
    {
        return picture;
    }
}
