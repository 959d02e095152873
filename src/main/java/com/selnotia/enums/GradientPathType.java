package com.selnotia.enums;

/**
 * Paths of a DrawingML gradient: linear along an angle, or spreading from a rectangle.
 */
public enum GradientPathType {
    Liniar, Rect
}
