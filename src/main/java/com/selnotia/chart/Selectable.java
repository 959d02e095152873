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

    /**
     * Whether the mouse may drag the element; elements are fixed unless they say otherwise.
     */
    default boolean isMovable() {
        return false;
    }

    /**
     * The tool that drags the element, the one its hit test gives.
     */
    default HitResult createDragTool(MouseDragHandler handler) {
        return hitTest(handler);
    }
}
