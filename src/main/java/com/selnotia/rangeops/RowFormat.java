package com.selnotia.rangeops;

import com.selnotia.biff.ControlObj;
import com.selnotia.biff.ListControlView;
import com.selnotia.biff.ListModel;
import com.selnotia.biff.StringResources;
import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.TextBuffer;

/**
 * List view of the items of an AutoFilter drop-down.
 */
public class RowFormat extends ListControlView {

    /**
     * Reused buffer for the text of a filter row.
     */
    private final LocaleInfo locale = new LocaleInfo();
    /**
     * The visible item count of the list.
     */
    private int slotCount;
    /**
     * Fixed item texts loaded from the string resources.
     */
    private TextBuffer first;
    private TextBuffer second;
    private TextBuffer third;
    private TextBuffer fourth;
    private TextBuffer fifth;
    /**
     * The AutoFilter whose rows are listed.
     */
    private AutoFilter filter;

    /**
     * Copy Constructor.
     *
     * @param I RowFormat of original
     */
    protected RowFormat(RowFormat I, CopyInfo cI) {
        super(I, cI);
    }

    /**
     * Constructor.
     *
     * @param view   ListControlState of parent
     */
    public RowFormat(ControlObj.ListControlState view) {
        super(view, (short)3);
        filter = null;
    }

    /**
     * Reload the view's controls.
     *
     * @param view ControlObj.ListControlState  of parent
     */
    @Override
    protected void load(ControlObj.ListControlState view) {
        super.load(view);
        if (view != null) {
            // Only when a view is given; the fixed texts are reloaded from the resources each
            // time.
            slotCount = ((ListModel)getControlState().getControl().getModel()).getVisibleCount();
            first = loadText(0x40000050);
            second = loadText(0x40000051);
            third = loadText(0x40000052);
            fourth = loadText(0x40000053);
            fifth = loadText(0x40000054);        
        }
    }

    /**
     * Copy the cell view.
     */
    @Override
    public Copyable2 createCopy(CopyInfo cI) {
        return new RowFormat(this, cI);
    }

    /**
     * Copy the cell view.
     */
    @Override
    public void copyFrom(Constraint source, CopyInfo cI) {
        RowFormat Oi = (RowFormat)source;
        slotCount = Oi.slotCount;
        first = Oi.first;
        second = Oi.second;
        third = Oi.third;
        fourth = Oi.fourth;
        fifth = Oi.fifth;
        super.copyFrom(source, cI);
        filter = null; // the filter holding the copy sets itself (AutoFilter.copyFields)
    }

    /**
     * Retrieve the number of visible items.
     *
     */
    protected int getSlotCount() {
        return slotCount;
    }

    /**
     * Set the number of visible items.
     */
    protected void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }


    /**
     * Retrieve the text of an item.
     */
    @Override
    protected TextBuffer getItemText(int mI, boolean cY) {
        // Layout: items 0 and 1 give first, 2 second, 3 third, then one item per filter row, then
        // fourth, then fifth. Example: with 5 rows, items 4..8 are rows 0..4 and 9 is fourth.
        // Items from 4 on need a filter.
        switch (mI) {
            case 0:
            case 1:
                return first;
            case 2:
                return second;
            case 3:
                return third;
            default:
                int pC = 3 + filter.rowCount();
                if (mI <= pC) {
                    // text of the filter row
                    filter.rowAt(mI - 3 - 1)
                        .formatText(locale, getControlState().getCacheOwner());
                    // The same locale buffer is returned on every call, so its text holds only
                    // until the next call.
                    if (cY)            
                        locale.normalize();
                    return locale;
                } else if (mI == pC + 1) {
                    return fourth;
                } else 
                    return fifth;
        }
    }

    @Override
    protected int getItemHeight() {
        return 20;
    }

    @Override
    protected int getItemWidth() {
        return 87;
    }

    /**
     * Retrieve the number of items.
     *
     */
    @Override
    protected int getItemCount() {
        // Without a filter there are 2 items. Example: 5 rows give 8 items, or 10 when the filter
        // is hidden.
        if (filter == null) {
            return 2;
        } else {
        	int pC = 3 + filter.rowCount();
            if (filter.isHidden())
                pC += 1+1;
            return pC;
        }
    }

    /**
     * Load a localized text item.
     *
     * @param mI the resource id.
     */
    private TextBuffer loadText(int mI) {
        return new TextBuffer(StringResources.get(
                getControlState().getCacheOwner()).getString(mI));
    }

    /**
     * Retrieve the current selection.
     *
     */
    @Override
    protected int getSelection() {
        if (filter == null) {
            return 0;
        } else {
            // An index of 0 or below counts as item 1.
            int p = getControlState().getSelectedIndex();
            return ((p <= 0) ? 1 : p);
        }
    }

    /**
     * Find the index of the selected filter row, or -1.
     *
     */
    protected int getFilterIndex() {
        // Items 0 to 3 are not filter rows; item 4 maps to row 0.
        int pC = getSelection();
        switch (pC) {
            case 0:
            case 1:
            case 2:
            case 3:
                return -1;
            default:
                return pC - 3 - 1;
        }
    }

    /**
     * Select the item of a filter row.
     *
     * @param mI the filter row index.
     */
    protected void selectFilterRow(int mI) {
        // For -1, item 3 is selected, and the second call also resolves to item 3.
        if (mI == -1) {
            select(3, false);
        }
        select(3 + mI + 1, false);
    }

    /**
     * Test whether the first item is selected.
     *
     */
    protected boolean isSingleRow() {
        return getSelection() == 1;
    }

    /**
     * Set the AutoFilter whose rows are listed.
     *
     * @param F the AutoFilter
     */
    protected void setFilter(AutoFilter F) {
        filter = F;
    }

    /**
     * Shows the list state of the filter's drop-down: the list reads its selection from it and
     * its fixed texts again.
     *
     * @param view the list state of the drop-down
     */
    protected void setFilter(ControlObj.ListControlState view) {
        load(view);
    }

    /**
     * Lists the rows of the filter, whose drop-down is now on the sheet.
     */
    protected void attach(AutoFilter F) {
        setFilter(F);
        if (getControlState() != null)
            load(getControlState());
    }

    /**
     * True when the filter listed has criteria, so that it hides the rows they don't match.
     */
    protected boolean isFiltered() {
        return filter != null && !filter.isEmptyCriteria();
    }

    /**
     * The column of the filter: the column its drop-down stands on, or by its place in the filter
     * range while it has no drop-down; -1 when neither is known.
     */
    protected int getColumn() {
        ControlObj control = getControlState() != null ? getControlState().getControl() : null;
        if (control != null && control.getPlan() != null)
            return control.getPlan().getCol();
        return filter != null ? filter.getPlaceColumn() : -1;
    }

    /**
     * The column the criteria of the filter are matched on (a query's column): the filter's.
     */
    protected int getOperator() {
        return getColumn();
    }

    /**
     * The index of the filter row selected, or -1 (items past the rows give indexes from the row
     * count on).
     */
    protected int getIndex() {
        return getFilterIndex();
    }

    /**
     * Selects a filter row by its index (-1 for none).
     */
    protected void setIndex(int index) {
        selectFilterRow(index);
    }

    /**
     * Keeps the place of the filter's range binding, as the selection numbers them.
     */
    protected void setRangeIndex(int index) {
        rangeIndex = index;
    }

    protected int getRangeIndex() {
        return rangeIndex;
    }

    private int rangeIndex;
}
