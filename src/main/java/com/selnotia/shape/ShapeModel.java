package com.selnotia.shape;

import com.selnotia.ui.ViewHandler;

/**
 * The model of the shapes shown in a view: it gives the handler of their input.
 */
public interface ShapeModel
{
    ViewHandler getHandler();
}
