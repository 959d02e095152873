package com.selnotia.image;

/**
 * The size of an image as its bytes give it: raw units and pixels.
 */
public interface ImageInfo
{
    int getRawWidth();

    int getRawHeight();

    int getPixelWidth();

    int getPixelHeight();
}
