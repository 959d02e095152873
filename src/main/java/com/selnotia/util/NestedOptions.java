package com.selnotia.util;

/**
 * Array strategy of a NestedArray: besides copying the elements, it tells whether an element
 * still needs a copy of its own.
 */
public interface NestedOptions extends ResizableArray.ArrayStrategy {

	boolean needsCopy(CopyTarget element, int index);
}
