/*
 * A BoundRowSource that rebuilds a Selection's shadow ranges from its sources. updateRows clears
 * the ranges inside one beginUpdate and endUpdate pair, has the binder add ranges for each source
 * in index order, and calls the binder's complete only after the update has ended. A copy wraps
 * the copied selection when copyFor returns a Selection and otherwise falls back to the base
 * class's copy.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.Selection;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.CopyableObject;

public class MetaRowSource extends BoundRowSource
{
    private final Selection source;

    /**
     * Constructs a new MetaRowSource.
     *
     * @param source selection whose shadow ranges are rebuilt
     */
    public MetaRowSource(Selection source)
    {
        super(source);
        this.source = source;
    }

    @Override
    public Copyable newCopy(CopyInfo info)
    {
        CopyableObject target = source.copyFor(info);
        return target instanceof Selection ? new MetaRowSource((Selection) target) : super.newCopy(info);
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo info)
    {
        super.copyFrom(source, info);
    }

    /**
     * Rebuilds the shadow ranges of the selection through the binder.
     */
    @Override
    public final void updateRows()
    {
        RowBinder binder = getBinder();
        Selection source = this.source;
        source.beginUpdate();

        source.getShadowRanges().clear();
        for (int index = 0; index < getSourceCount(); ++index)
        {
            binder.bindRow(getSource(index), source, source.getShadowRanges());
        }
        source.endUpdate();

        binder.complete();
    }
}
