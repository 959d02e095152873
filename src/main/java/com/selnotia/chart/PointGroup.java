/*
 * Holds point cells indexed by group and then by position, plus a separate first cell, for a
 * Geometry owner. Copying takes copies of the points and the first cell through copyValue and maps
 * the owner reference through copyReference. commit returns the first cell without changing
 * anything.
 */
package com.selnotia.chart;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;

class PointGroup extends AbstractArray
{
    private Geometry owner;
    private MatrixCell first;
    private NestedArray points;
    
    PointGroup(final Geometry owner) {
        this.points = new NestedArray(NestedArray.class);
        this.owner = owner;
    }
    
    protected PointGroup(final PointGroup pointGroup, final CopyInfo copyInfo) {
        super(pointGroup, copyInfo);
    }
    
    @Override
    public Copyable2 newInstance(final CopyInfo copyInfo) {
        return new PointGroup(this, copyInfo);
    }
    
    @Override
    public void copy(final Constraint constraint, final CopyInfo copyInfo) {
        // The constraint must be a PointGroup, or the cast throws ClassCastException.
        final PointGroup pointGroup = (PointGroup)constraint;
        this.points = (NestedArray)Util.copyValue(pointGroup.points, copyInfo);
        this.first = (MatrixCell)Util.copyValue(pointGroup.first, copyInfo);
        this.owner = (Geometry)Util.copyReference((Copyable)pointGroup.owner, copyInfo);
    }
    
    public int size() {
        return this.points.size();
    }
    
    private NestedArray getGroup(final int index) {
        return (NestedArray)this.points.getOrNull(index);
    }
    
    public MatrixCell getPoint(final int group, final int index) {
        // Precondition: the group must exist, because its lookup result is used without a null
        // check.
        return (MatrixCell)this.getGroup(group).getOrNull(index);
    }
    
    public MatrixCell commit() {
        return this.first;
    }
}
