/*
 * A Selectable of kind 10 that groups HandleElement items and defers its coordinates, region test
 * and value to its HandleRegistry owner. setOwner must run before setCoords, hasRegions or
 * getValue.
 */
package com.selnotia.chart;

import com.selnotia.draw.RegionSet;
import com.selnotia.util.ResizableArray;

class HandleSet implements Selectable
{
    HandleRegistry owner;
    private ResizableArray items = new ResizableArray(HandleElement.class);
    
    int size() {
        return this.items.size();
    }
    
    ResizableArray getItems() {
        return this.items;
    }
    
    HandleElement get(final int index) {
        return (HandleElement)this.items.getOrNull(index);
    }
    
    void setOwner(final HandleRegistry owner) {
        this.owner = owner;
    }
    
    public HitResult hitTest(final MouseDragHandler mouseDragHandler) {
        return null;
    }
    
    public void setCoords(final int[] array) {
        this.owner.setCoords(array);
    }
    
    public void addRegions(final RegionSet set) {
        int i = this.size();
        // Walks the elements from last to first, adding left and right handles at each element's
        // vertical center; each element is passed as a Rect.
        while (--i >= 0) {
            HandleTracker.addTopHandles(set, this.get(i));
        }
    }
    
    public Object getValue() {
        return this.firstItem();
    }
    
    public String getText() {
        return null;
    }
    
    public boolean isPair() {
        return false;
    }
    
    public short getKind() {
        return 10;
    }
    
    public boolean hasRegions() {
        // Depends on the owner's count, not on this set's own items.
        return this.owner.count() > 0;
    }
    
    private SelectionTarget firstItem() {
        return this.owner.geometry.getTarget();
    }
}
