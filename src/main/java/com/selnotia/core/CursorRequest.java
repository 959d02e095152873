package com.selnotia.core;

import java.awt.Image;
import java.awt.Point;

/**
 * A request for a cursor made from an image, with its hot spot.
 */
public class CursorRequest {
    public final Image image;
    public final Point hotSpot;
    public final String name;

    public CursorRequest(Image image, Point hotSpot, String name) {
        this.image = image;
        this.hotSpot = hotSpot;
        this.name = name;
    }
}
