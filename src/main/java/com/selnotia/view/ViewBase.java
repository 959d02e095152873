package com.selnotia.view;

import com.selnotia.shape.ViewHost;

/**
 * The base of the factories that make what a view shows (see NullSheetObjectFactory, whose
 * factory methods make nothing).
 */
public abstract class ViewBase implements ViewHost {
}
