/*
 * Value key that matches shapes of equal type, size and style, whatever their position; HitShape
 * delegates its hashCode and equals to one of these.
 */
package com.selnotia;

import com.selnotia.draw.DirtyRect;
import com.selnotia.picture.ShapeProperties;

public class ShapeKey
{
    /**
     * -1 when no type is given.
     */
    short type;
    ShapeProperties style;
    DirtyRect bounds;

    public ShapeKey()
    {
    }

    public ShapeKey(ShapeProperties s, DirtyRect r)
    {
        this((short) -1, s, r);
    }

    public ShapeKey(short t, ShapeProperties s, DirtyRect r)
    {
        init(t, s, r);
    }

    public void reset()
    {
        type = -1;
        style = null;
        bounds = null;
    }

    public void set(ShapeProperties s, DirtyRect r)
    {
        init((short) -1, s, r);
    }

    public void init(short t, ShapeProperties s, DirtyRect r)
    {
        type = t;
        style = s;
        bounds = r;
    }

    /**
     * hashCode and equals dereference style and bounds, so a key must be initialized before use; a
     * reset or default-built key throws NullPointerException here.
     */
    @Override
    public int hashCode()
    {
        return (style.propertyHash((short) 320) ^ type ^ (bounds.getWidth() << 2) ^ (bounds.getHeight() << 4));
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ShapeKey))
        {
            // For any object that is not a ShapeKey, asks that object to compare, which lets a
            // HitShape match this key.
            return ((other == this) || ((other != null) && other.equals(this)));
        }
        else
        {
            ShapeKey sk = (ShapeKey) other;
            return (type == sk.type &&
                    bounds.getWidth() == sk.bounds.getWidth() &&
                    bounds.getHeight() == sk.bounds.getHeight() &&
                    style.propertiesEqual(sk.style, (short) 320));
        }
    }
}
