/*
 * A LayoutBinding that passes all its constructor arguments to its base and also holds one
 * BindingRef, set through setBoundRef.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.LayoutBinding;
import com.selnotia.draw.DirtyRect;
import com.selnotia.view.LayoutRequest;

public class FixedRowBinding extends LayoutBinding
{
    private BindingRef boundRef;

    public FixedRowBinding(Object owner, LayoutRequest.Role role, LayoutRequest.Policy policy, int positionIndex, int attachMode, DirtyRect rect)
    {
        super(owner, role, policy, positionIndex, attachMode, rect);
    }

    protected void setBoundRef(BindingRef newRef)
    {
        boundRef = newRef;
    }

}
