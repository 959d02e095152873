package com.selnotia.device;

import com.selnotia.draw.TransformBase;

/**
 * The device a shape is painted on, which makes the transforms used for rotated parts.
 */
public interface PrintSurface {
    TransformBase createMatrix();
}
