package com.selnotia.draw;

/**
 * The resolution of a drawing surface in dots per inch. It counts as customized once a
 * resolution has been set.
 */
public class Resolution
{
    private int dpiX = 96;
    private int dpiY = 96;
    private boolean customized;

    /**
     * The resolution of the surface itself: changing it changes the surface.
     */
    public static Resolution of(LayoutUtil surface)
    {
        return surface.resolution;
    }

    public boolean isCustomized()
    {
        return customized;
    }

    public void setDpi(int dpiX, int dpiY)
    {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.customized = true;
    }

    public int getDpiX()
    {
        return dpiX;
    }

    public int getDpiY()
    {
        return dpiY;
    }

    void reset()
    {
        dpiX = dpiY = 96;
        customized = false;
    }
}
