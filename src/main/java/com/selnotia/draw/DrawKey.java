package com.selnotia.draw;

/**
 * The keys of the switches of drawing styles, such as whether a part is shown.
 */
public final class DrawKey
{
    /**
     * A switch of a drawing style.
     */
    public static class Flag extends PropertySet.Property
    {
    }

    private DrawKey()
    {
    }
}
