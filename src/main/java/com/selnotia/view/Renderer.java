package com.selnotia.view;

/**
 * Paints the parts of a view that change on their own, such as the markers of a pivot table
 * being edited (see DrawHandler).
 */
public interface Renderer {
    /** A surface that paint jobs are handed to; they are drawn when the view next paints. */
    interface Canvas {
        /** True when the surface is shown and takes jobs. */
        boolean isReady();

        void submit(Object job);
    }
}
