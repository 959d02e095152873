package com.selnotia.rangeops;

import com.selnotia.biff.ControlObj;
import com.selnotia.biff.DeferredBinder;

/**
 * Binds a control to an AutoFilter cell.
 */
public class CellRangeEntry extends DeferredBinder {

    /**
     * The AutoFilter of the control.
     */
    private final AutoFilter filter;

    /**
     * Constructor.
     *
     * @param F the AutoFilter
     * @param r the control
     */
    public CellRangeEntry(AutoFilter F,
        ControlObj.ControlInfo r) {
        // The control goes to the binder; the filter is kept for commit.
        super(r);
        filter = F;
    }

    /**
     * A binder of the same control to the same filter, not bound yet.
     */
    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new CellRangeEntry(filter, (ControlObj.ControlInfo) getSource());
    }

    /**
     * Returns whether the filter can be applied.
     */
    @Override
    protected boolean commit() {
        // Reports whether the filter can be applied; no state is written here.
        return filter.canFilter();
    }
}
