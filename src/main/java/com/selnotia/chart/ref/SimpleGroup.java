package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MatrixCell;

/**
 * The grouping of a field that is written to record by record: each of its values is an item of
 * its own, and each record falls in the item of its value.
 */
public class SimpleGroup extends FillBase {

    public SimpleGroup(CacheField field) {
        super(field, null);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new SimpleGroup((CacheField) getStartCell().clone(copyInfo));
    }

    @Override
    protected FormulaValue dateAt(MatrixCell cell, CacheOwner extra) {
        for (int i = 0; i < valueCount(); i++) {
            FormulaValue item = valueAt(i);
            if (item != null && (cell.isNumber() && (item.isNumber() || item.isDate()) && item.getDouble() == cell.getNumber()))
                return item;
        }
        return null;
    }

    @Override
    protected void checkFill(boolean isFilling) {
    }

    @Override
    protected void applyFill(boolean isFilling) {
        refresh();
    }

    /**
     * Takes the field's values as the items and maps each record to its own value.
     */
    @Override
    protected void refresh() {
        CacheField field = getStartCell();
        int records = field.getSheet().getRecordCount();
        beginFill();
        for (int i = 0; i < field.getLoadedCount(); i++)
            addItem(field.getLoadedValue(i));
        resizeValues(records);
        for (int r = 0; r < records; r++)
            setValueAt(r, previousValueAt(r));
    }

    @Override
    protected void rollback() {
        items.clear();
        resizeValues(0);
    }
}
