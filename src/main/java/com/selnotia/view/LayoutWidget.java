/*
 * Widget with size, baseline and resizability queries, geometry setting and a model.
 */
package com.selnotia.view;

public interface LayoutWidget extends Widget {

    int getWidth();

    int getHeight();

    boolean isResizable();

    int getBaseline();

    void setGeometry(int x, int y, int w, int h);

    void setModel(Model model);

}
