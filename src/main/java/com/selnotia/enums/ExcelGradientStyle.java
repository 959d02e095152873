package com.selnotia.enums;

/**
 * Shading styles of a gradient fill.
 */
public enum ExcelGradientStyle {
    Horizontal, Vertical, Diagonl_Up, Diagonl_Down, From_Corner, From_Center
}
