package com.selnotia.biff;

/**
 * 3d vector
 */
public class Vector3 {
    /**
     * vector x value
     */
    public double vx;
    /**
     * vector y value
     */
    public double vy;
    /**
     * vector z value
     */
    public double vz;
}
