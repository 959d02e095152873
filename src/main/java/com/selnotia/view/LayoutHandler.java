/*
 * Callback that receives each LayoutRequest it is asked to handle.
 */
package com.selnotia.view;

public interface LayoutHandler {

    public void handleLayout(LayoutRequest event);
}
