package com.selnotia.enums;

/**
 * Kinds of shape fill that the fill builder turns into shape properties.
 */
public enum FillType {
    Gradient, Texture, Picture
}
