package com.selnotia.view.icons;

import java.awt.Image;

/**
 * A small picture drawn in a view's chrome, such as the add-sheet tab.
 */
public class Icon {
    private final Image image;

    public Icon(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
