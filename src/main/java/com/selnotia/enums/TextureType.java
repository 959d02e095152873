package com.selnotia.enums;

/**
 * Textures a texture fill starts with.
 */
public enum TextureType {
    Papyrus
}
