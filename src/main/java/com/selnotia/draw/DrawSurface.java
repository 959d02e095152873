package com.selnotia.draw;

import java.awt.Rectangle;

/**
 * The area, in its parent's coordinates, that a panel draws into.
 */
public class DrawSurface
{
    private final Rectangle bounds = new Rectangle();

    public void setBounds(int x, int y, int width, int height)
    {
        bounds.setBounds(x, y, width, height);
    }

    public Rectangle getBounds()
    {
        return new Rectangle(bounds);
    }
}
