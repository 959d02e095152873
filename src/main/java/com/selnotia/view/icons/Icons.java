package com.selnotia.view.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The icons of a view's chrome, drawn at 16 by 16 pixels.
 */
public final class Icons {
    /** The tab that adds a sheet: a plus sign. */
    public static final Icon ADD_SHEET = new Icon(plus());

    private Icons() {
    }

    private static BufferedImage plus() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.darkGray);
        g.fillRect(7, 3, 2, 10);
        g.fillRect(3, 7, 10, 2);
        g.dispose();
        return image;
    }
}
