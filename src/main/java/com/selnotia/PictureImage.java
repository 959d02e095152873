package com.selnotia;

import java.awt.Image;

/**
 * A picture decoded into an image, as picture data caches it (see PictureData.getImage).
 */
public class PictureImage {
    private final Image image;

    public PictureImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth(null);
    }

    public int getHeight() {
        return image.getHeight(null);
    }
}
