package com.selnotia.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.core.BookException;
import com.selnotia.sheet.pivot.PivotArea;
import com.selnotia.sheet.pivot.PivotGroup;

/**
 * The row or the column area of a pivot table seen as the axis its files read and write: the
 * area's fields in order and its lines, each line bound to the area.
 */
public class AxisView implements PivotAxis {

    private final PivotArea area;

    public AxisView(PivotArea area) {
        this.area = area;
    }

    public PivotArea getArea() {
        return this.area;
    }

    public void add(AbstractDrawingObject field) throws BookException {
        this.area.add(field);
    }

    public int size() {
        return this.area.size();
    }

    public AbstractDrawingObject get(int position) {
        return this.area.componentAt(position);
    }

    public int getCount() {
        return this.area.size();
    }

    public PivotFieldRef getField(int position) {
        return this.area.componentAt(position);
    }

    /**
     * Appends a line of the given type to the area, with a blank node for every field, bound to
     * the area.
     */
    public PivotGroup getOrCreateItem(short type) {
        PivotGroup group = this.area.createGroup(type);
        group.bind(this.area);
        return group;
    }

    public int getItemCount() {
        return this.area.groupCount();
    }

    public PivotAxisItem getItem(int index) {
        return this.area.getGroup(index);
    }
}
