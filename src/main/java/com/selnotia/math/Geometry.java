package com.selnotia.math;

/**
 * Angles and projections for drawing, in degrees.
 */
public final class Geometry
{
    private Geometry()
    {
    }

    /**
     * The direction, in degrees, from (bx, by) to (ax, ay), with y growing downwards as on a
     * screen: 0 points right and 90 down.
     */
    public static double angle(int ax, int ay, int bx, int by)
    {
        return Math.toDegrees(Math.atan2(ay - by, ax - bx));
    }

    public static double scaleByCos(int length, double degrees)
    {
        return length * Math.cos(Math.toRadians(degrees));
    }

    public static double scaleBySin(int length, double degrees)
    {
        return length * Math.sin(Math.toRadians(degrees));
    }
}
