package com.selnotia;

import com.selnotia.draw.Rect;
import com.selnotia.view.PrintDevice;

import java.awt.Image;

/**
 * A page canvas that also draws pictures, scaled into a rectangle of device pixels.
 */
public class ImageCanvas extends PrintDevice {
    public void drawImage(Decoder decoder, Rect area) {
        Image image = decoder.getImage();
        if (image == null || getGraphics() == null)
            return;
        getGraphics().drawImage(image, area.left, area.top, area.right - area.left, area.bottom - area.top, null);
    }
}
