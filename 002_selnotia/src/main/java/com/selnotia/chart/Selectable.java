package com.selnotia.chart;

import com.selnotia.draw.RegionSet;

/**
 * An element the HandleTracker can match by kind and coordinates and draw handles for.
 */
public interface Selectable {
    HitResult hitTest(MouseDragHandler mouseDragHandler);
    
    void setCoords(int[] array);
    
    void addRegions(RegionSet regionSet);
    
    Object getValue();
    
    String getText();
    
    short getKind();
    
    boolean isPair();
    
    boolean hasRegions();
}
