package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.MatrixCell;

/**
 * Maps each item of the base field to the defined group-field item that contains it.
 */
public class PairedTable extends FillBase
{
    /**
     * indexMap[i] is the defined group index for base item i, and entries that are never assigned
     * stay 0. Example: five base items, with group 0 holding items 2 and 4 and plain item 1 being
     * base item 0, give {1, 0, 0, 0, 0}.
     */
    private transient int[] indexMap;

    //Instance Construction

    PairedTable(CacheField firstField, CacheField secondField)
    {
        super(firstField, secondField);
    }

    //Copy Interface

    @Override
    public Copyable2 newInstance(CopyInfo info)
    {
        CacheField firstField = getGroupField();
        CacheField secondField = getEndCell();
        return new PairedTable((CacheField) firstField.clone(info), secondField != null ? (CacheField) secondField.clone(info) : null);
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo info)
    {
        PairedTable from = (PairedTable) source;
        indexMap = from.indexMap != null ? from.indexMap.clone() : null;
        super.copyFrom(source, info);
    }

    //fields

    /**
     * The field that shows the groups: its values are the group items.
     */
    protected CacheField getGroupField()
    {
        return getStartCell();
    }

    /**
     * The field whose items are grouped; the group field itself when it groups its own values.
     */
    protected CacheField getBaseField()
    {
        return getEndCell() != null ? getEndCell() : getStartCell();
    }

    //initialization

    protected void setIndexMap(int[] map)
    {
        indexMap = map;
    }

    protected int[] getIndexMap()
    {
        return indexMap;
    }

    //lookup

    /**
     * The group item a value given as a cell falls in: the group of the base item with that
     * value.
     */
    @Override
    protected FormulaValue dateAt(MatrixCell cell, CacheOwner extra)
    {
        CacheField base = getBaseField();
        for (int i = 0; i < base.getLoadedCount(); ++i)
        {
            FormulaValue value = base.getLoadedValue(i);
            if (value == null)
            {
                continue;
            }
            boolean same = cell.isNumber() ? (value.isNumber() || value.isDate()) && value.getDouble() == cell.getNumber()
                    : cell.isText() && value.isString() && cell.text != null
                            && value.evaluate(extra).compareWith(extra, cell.text, true) == 0;
            if (same)
            {
                return groupOf(i);
            }
        }
        return null;
    }

    /**
     * The group item of the base item at index, null when the map has none for it.
     */
    private FormulaValue groupOf(int baseIndex)
    {
        if (indexMap == null || baseIndex < 0 || baseIndex >= indexMap.length)
        {
            return null;
        }
        return valueAt(indexMap[baseIndex]);
    }

    //rebuilding

    /**
     * Every base item must fall in a group item of the field.
     */
    @Override
    protected void checkFill(boolean isFilling) throws PropertyKeys
    {
        if (!isIntact())
        {
            throw new PropertyKeys(PropertyKeys.NO_LINK);
        }
        if (indexMap != null)
        {
            int groups = getGroupField().getLoadedCount();
            for (int i = 0; i < indexMap.length; ++i)
            {
                if (indexMap[i] < 0 || indexMap[i] >= groups)
                {
                    throw new PropertyKeys(PropertyKeys.INVALID_BOUNDS);
                }
            }
        }
    }

    @Override
    protected void applyFill(boolean isFilling) throws PropertyKeys
    {
        checkFill(isFilling);
        refresh();
    }

    /**
     * Takes the group field's values as the items, gives base items the map does not cover an
     * item of their own, and maps each record to the group of its base item.
     */
    @Override
    protected void refresh()
    {
        CacheField groupField = getGroupField();
        CacheField base = getBaseField();
        extendMap(groupField, base);
        beginFill();
        for (int i = 0; i < groupField.getLoadedCount(); ++i)
        {
            addItem(groupField.getLoadedValue(i));
        }
        int records = groupField.getSheet().getRecordCount();
        resizeValues(records);
        for (int r = 0; r < records; ++r)
        {
            FormulaValue value = previousValueAt(r);
            setValueAt(r, value != null ? groupOf(value.getLegacyNewIndex()) : null);
        }
    }

    /**
     * Base items added since the map was made (by a refresh of the source) each become an item
     * of the group field, named as the base item, in a group of their own.
     */
    private void extendMap(CacheField groupField, CacheField base)
    {
        int count = base.getLoadedCount();
        int known = indexMap != null ? indexMap.length : 0;
        if (known >= count || base == groupField)
        {
            return;
        }
        int[] map = new int[count];
        if (indexMap != null)
        {
            System.arraycopy(indexMap, 0, map, 0, known);
        }
        for (int i = known; i < count; ++i)
        {
            FormulaValue value = base.getLoadedValue(i);
            String text = value != null ? value.getString() : "";
            groupField.referenceValue(text);
            map[i] = groupField.getLoadedCount() - 1;
        }
        indexMap = map;
    }

    @Override
    protected void rollback()
    {
        items.clear();
        resizeValues(0);
    }
}
