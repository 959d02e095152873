package com.selnotia.draw.color;

/**
 * The kinds of change a color transform makes to a color: lighter mixes it toward white, darker
 * toward black, each by an amount from 0 to 1.
 */
public enum ColorTransformType
{
    LIGHTER,
    DARKER
}
