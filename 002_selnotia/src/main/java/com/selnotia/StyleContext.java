package com.selnotia;

import com.selnotia.view.LayoutRequest;

/**
 * StyleContext - a sheet context backed by an ImagePanel
 */
public class StyleContext extends AbstractSwingView {


    public StyleContext() {
    }

    @Override
    public void updateLayout(LayoutRequest arg0) {
        // The owner must be an ImagePanel. The target becomes its engine.
        arg0.target = ((ImagePanel)getOwner()).getEngine();
    }
}
