package com.selnotia.shape;

/**
 * What owns the shapes that a ShapeState tracks: the container with its snapshot and active
 * sheet, the list of shapes and the document the shapes are named in.
 */
public interface ShapeOwner extends Snapshot
{
    /**
     * The container of the owner's shapes.
     */
    interface Container
    {
        /**
         * The snapshot to use instead of the owner itself, or null.
         */
        Snapshot getSnapshot();

        ShapeSheet getActiveSheet();
    }

    /**
     * The shapes of the owner.
     */
    interface ShapeList
    {
        Shape[] getShapes();
    }

    Container getContainer();

    ShapeList getShapeList();

    Object getDocument();
}
