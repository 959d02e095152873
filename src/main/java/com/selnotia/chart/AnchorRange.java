package com.selnotia.chart;

import com.selnotia.draw.DirtyRect;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * A range of cells a shape is anchored to, and whether the shape scales with it.
 */
public class AnchorRange extends DirtyRect
{
    public boolean scalable;

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new AnchorRange();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        scalable = ((AnchorRange) source).scalable;
    }
}
