package com.selnotia.drawing;

/**
 * The model of the shapes of a sheet as a drawing context shows them (a sheet's host makes one
 * for each context): the model of shapes in a view, with the handler of their input.
 */
public interface ShapeModel extends com.selnotia.shape.ShapeModel
{
}
