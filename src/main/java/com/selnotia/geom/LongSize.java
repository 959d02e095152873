package com.selnotia.geom;

/**
 * A size in long units (twips or EMUs).
 */
public class LongSize
{
    public long width;
    public long height;
}
