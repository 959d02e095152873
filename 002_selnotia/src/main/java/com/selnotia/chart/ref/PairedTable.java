package com.selnotia.chart.ref;

import com.selnotia.util.Base64Util;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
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
    public Copyable newCopy(CopyInfo info)
    {
        CacheField firstField = getGroupField();
        CacheField secondField = getBaseField();
        return new PairedTable((CacheField) firstField.copyFor(info), (CacheField) secondField.copyFor(info));
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo info)
    {
        PairedTable from = (PairedTable) source;
        indexMap = from.indexMap != null ? from.indexMap.clone() : null;
        super.copyFrom(source, info);
    }

    //iteration

    @Override
    protected CacheItem getBaseFieldItem(int index)
    {
        return getBaseField().getItem(index);
    }

    @Override
    protected CacheItem getBaseFieldOrderedItem(int index)
    {
        return getBaseField().getOrderedItem(index);
    }

    @Override
    protected int getBaseFieldCount()
    {
        return getBaseField().getCacheItemCount();
    }

    @Override
    protected CacheItem getGroupFieldItem(int index)
    {
        return getGroupField().getItem(index);
    }

    @Override
    protected CacheItem getGroupFieldOrderedItem(int index)
    {
        return getGroupField().getOrderedItem(index);
    }

    @Override
    protected int getGroupFieldCount()
    {
        return getGroupField().getCacheItemCount();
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

    @Override
    protected CacheItem createItem(MatrixCell coord, CacheOwner table)
    {
        return null;
    }

    //rebuilding

    @Override
    protected void rebuild()
    {
        CacheField rowField = getGroupField();

        int depth = getDepth();

        // With depth above 0, a cloned field becomes both source and parent, and the group field
        // is linked into the clone's fill.
        if (depth > 0)
        {
            CacheField clone = rowField.getLayout().cloneField(depth);
            setSourceField(clone);
            setParentField(clone);

            FillBase cloneTree = clone.getFill();
            cloneTree.addLinkedField(rowField);
        }

        CacheField colField = getBaseField();
        int count = colField.getItemCount();

        for (int i = 0; i < count; ++i)
        {
            // indexMap must cover every base item, so rebuildIndex must have run since the base
            // field last grew.
            CacheItem node = rowField.getItem(indexMap[i]);

            if (node instanceof CacheGroup)
            {
                CacheItem item = colField.getItem(i);
                CacheGroup group = (CacheGroup) node;
                group.addChild(item);
            }
        }

        // Ordered rows follow the base field's order mapped through indexMap, so a group appears
        // once for each of its member rows.
        int rows = rowField.getLayout().getRowCount();

        for (int r = 0; r < rows; ++r)
        {
            CacheItem item = colField.getOrderedItem(r);
            CacheItem node = rowField.getItem(indexMap[item.getLegacyNewIndex()]);

            rowField.addOrderedItem(node);
        }
    }

    //internal operations

    @Override
    protected void syncRows(boolean clear)
    {
        CacheField rowField = getGroupField();
        CacheField colField = getBaseField();
        int rowCount = getBaseFieldCount();

        for (int r = 0; r < rowCount; ++r)
        {
            CacheItem node = colField.getCacheItem(r);

            // Only pending base items are added to the group field.
            if (node.isPending())
            {
                rowField.addItem(node);
            }
        }
    }

    @Override
    protected void rebuildIndex(boolean empty)
    {
        indexMap = new int[getBaseField().getItemCount()];

        CacheField rowField = getGroupField();
        CacheField colField = getBaseField();
        int rowCount = rowField.getDefinedItemCount();

        for (short r = 0; r < rowCount; ++r)
        {
            CacheItem node = rowField.getDefinedItem(r);

            if (node instanceof CacheGroup)
            {
                CacheGroup group = (CacheGroup) node;

                int count = group.getChildCount();

                for (int c = 0; c < count; ++c)
                {
                    CacheItem item = group.getChild(c);
                    // Each child is located in the base field. A child listed in two groups ends
                    // up mapped to the later one.
                    int index = colField.findItem(item).getLegacyNewIndex();
                    indexMap[index] = r;
                }
            }
            else
            {
                int index = colField.findItem(node).getLegacyNewIndex();
                indexMap[index] = r;
            }
        }

        // The order is cleared first so the ordered list holds only the rows added below.
        rowField.clearOrder();


        //rows

        int itemCount = rowField.getLayout().getRowCount();

        for (int r = 0; r < itemCount; ++r)
        {
            int index = colField.getOrderedItem(r).getLegacyNewIndex();
            int map = indexMap[index];
            CacheItem item = rowField.getItem(map);
            rowField.addOrderedItem(item);
        }
    }

    @Override
    protected void unlinkTable()
    {
        CacheField sourceField = getGroupField();
        CacheField linkedField = getLinkedField();
        FillBase tree = linkedField.getFill();

        // The linked field is reparented to the next linked field. If there is none and it is the
        // base field, its fill is removed. The layout is refreshed last.
        CacheField newSource = getNextLinkedField();
        tree.setParentField(newSource);
        tree.setSourceField(newSource);

        if (newSource != null)
        {
            FillBase newTree = newSource.getFill();
            newTree.addLinkedField(linkedField);
        }
        else if (linkedField == getBaseField())
        {
            linkedField.setFill((FillBase) null);
        }

        sourceField.getLayout().refreshField(sourceField);
    }

}
