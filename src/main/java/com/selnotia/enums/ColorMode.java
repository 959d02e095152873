package com.selnotia.enums;

/**
 * Colors of a gradient: one color fading to transparent, two colors, or a preset.
 */
public enum ColorMode {
    OneColor, TwoColor, Preset
}
