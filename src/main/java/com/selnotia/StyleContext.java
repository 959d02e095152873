package com.selnotia;

import com.selnotia.view.LayoutRequest;

/**
 * StyleContext - a sheet context backed by a ChartImageRenderer
 */
public class StyleContext extends AbstractSwingView {


    public StyleContext() {
    }

    @Override
    public void updateLayout(LayoutRequest request) {
        // The owner must be a ChartImageRenderer. The target becomes its engine.
        request.target = ((ChartImageRenderer)getOwner()).getEngine();
    }
}
