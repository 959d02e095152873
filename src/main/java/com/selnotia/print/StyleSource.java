package com.selnotia.print;

/**
 * The source of the style options a shape's view draws with (see ShapeView).
 */
public interface StyleSource {
}
