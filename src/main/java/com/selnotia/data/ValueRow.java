/*
 * Stores one row of CellValues with its RowMeta and builds such rows through writers that share
 * equal values. Callers get a RowWriter or GrowingRowWriter from createWriter, set cells by column
 * index, then take the row. Each typed setter passes its value through that column's TopNHeap,
 * which hands back a cached CellValue when an equal one was offered recently, so repeated values
 * in a column reuse one instance. The growing writer widens the pending row and its heaps when a
 * column beyond the current count is set.
 */
package com.selnotia.data;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Base64Util;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.SortedList;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ValueRow extends CopyableObject implements RowData
{
    private CellValue values[];
    private final RowMeta metaData;

    private ValueRow(RowMeta metaData, int columnCount)
    {
        values = new CellValue[columnCount];
        this.metaData = metaData;
    }

    public static RowWriter createWriter(RowMeta metaData)
    {
        return createWriter(metaData, CellValue.ofNull(), false);
    }

    /**
     * A fixed-width writer needs metadata for its column count. With null metadata, or when
     * dynamic columns are allowed, the growing writer is used; it starts from the metadata's
     * count, or from one column when there is no metadata. Every column cache is limited to 50
     * entries.
     */
    public static RowWriter createWriter(RowMeta metaData, CellValue defaultValue, boolean allowDynamicColumns)
    {
        if(metaData != null && !allowDynamicColumns)
            return new RowWriter(metaData, 50, defaultValue);
        else
            return new GrowingRowWriter(metaData, 50, defaultValue);
    }

    @Override
    public Copyable2 createCopy(CopyInfo copyinfo)
    {
        return new ValueRow(this, copyinfo);
    }

    protected ValueRow(ValueRow valuerow, CopyInfo copyinfo)
    {
        super(valuerow, copyinfo);
        // Only the metadata is set here; the values array stays unset until copyFrom copies it.
        metaData = (RowMeta)Base64Util.copyObject((Copyable)valuerow.metaData, copyinfo);
    }

    @Override
    public void copyFrom(Constraint constraint, CopyInfo copyinfo)
    {
        values = Base64Util.copyArray(((ValueRow)constraint).values, copyinfo);
        super.copyFrom(constraint, copyinfo);
    }

    private void fill(CellValue cellvalue)
    {
        for(int i = 0; i < values.length; i++)
            values[i] = cellvalue;

    }

    public final CellValue valueAt(int i)
    {
        // An index at or past the row width throws AssertionError. Rows released with
        // takeRow(true) before a growing writer widened keep their shorter width.
        if(i >= values.length)
            throw new AssertionError();
        else
            return values[i];
    }

    public final CellValue getValue(int i)
    {
        return valueAt(i);
    }

    public RowMeta getMetaData()
    {
        return metaData;
    }

    private void resize(int i, CellValue cellvalue)
    {
        // Builds an array of the new width, copies the old prefix and pads the rest with the given
        // value. Widening from 3 to 6 keeps slots 0 to 2 and sets slots 3 to 5 to that value.
        CellValue acellvalue[] = new CellValue[i];
        for(int j = 0; j < acellvalue.length; j++)
            if(j < values.length)
                acellvalue[j] = values[j];
            else
                acellvalue[j] = cellvalue;

        values = acellvalue;
    }

    // nested class to handle ValueRow instantiations
    // mainpurpose is limiting the number of instances of CellValue allocated
    public static class RowWriter
    {
        private RowWriter(RowMeta rowmeta, int columns, CellValue defaultvalue)
        {
            currentRow = null;
            defaultValue = CellValue.ofNull();
            columnCount = 0;
            stale = false;
            metaData = rowmeta;
            columnCount = rowmeta != null ? rowmeta.getColumnCount() : 1;
            heapLimit = columns;
            this.columns = new TopNHeap[columnCount];
            for(int i = 0; i < this.columns.length; i++)
                this.columns[i] = new TopNHeap(heapLimit);

            defaultValue = defaultvalue;
        }

        /**
         * Creates the row lazily, filled with the default value. After takeRow(false) the same row
         * object is refilled with defaults on the next write instead of a new one being allocated.
         * The index is not used here; the growing subclass uses it.
         */
        protected ValueRow pendingRow(int i)
        {
            if(currentRow == null)
            {
                currentRow = new ValueRow(metaData, columnCount);
                currentRow.fill(defaultValue);
            }
            if(stale)
            {
                currentRow.fill(defaultValue);
                stale = false;
            }
            return currentRow;
        }

        public void setNull(int i)
        {
            // Nulls bypass the column cache. For a fixed-width writer, an index at or past the
            // column count throws ArrayIndexOutOfBoundsException, here and in every setter.
            pendingRow(i).values[i] = CellValue.ofNull();
        }

        public void setShort(int i, short word0)
        {
            // The stored CellValue is the cached instance returned by the column heap, so equal
            // values in a column share one object.
            pendingRow(i).values[i] = columns[i].offer(word0);
        }

        public void setInt(int i, int j)
        {
            pendingRow(i).values[i] = columns[i].offer(j);
        }

        public void setLong(int i, long l)
        {
            pendingRow(i).values[i] = columns[i].offer(l);
        }

        public void setDecimal(int i, BigDecimal bigdecimal)
        {
            pendingRow(i).values[i] = columns[i].offer(bigdecimal);
        }

        public void setFloat(int i, float f)
        {
            pendingRow(i).values[i] = columns[i].offer(f);
        }

        public void setDouble(int i, double d)
        {
            pendingRow(i).values[i] = columns[i].offer(d);
        }

        public void setBoolean(int i, boolean flag)
        {
            pendingRow(i).values[i] = columns[i].offer(flag);
        }

        public void setString(int i, String s)
        {
            pendingRow(i).values[i] = columns[i].offer(s);
        }

        public void setDate(int i, Date date)
        {
            pendingRow(i).values[i] = columns[i].offer(date);
        }

        public void setTime(int i, Time time)
        {
            pendingRow(i).values[i] = columns[i].offer(time);
        }

        public void setTimestamp(int i, Timestamp timestamp)
        {
            pendingRow(i).values[i] = columns[i].offer(timestamp);
        }

        /**
         * With true the writer forgets the row, so the next write allocates a new one and the
         * caller may keep the returned row. With false the writer keeps the row and refills it
         * with defaults at the next write, so its contents are overwritten. A takeRow before any
         * write returns null.
         */
        public ValueRow takeRow(boolean flag)
        {
            ValueRow row = currentRow;
            if(flag)
                reset();
            else
                stale = true;
            return row;
        }


        public ValueRow takeRow()
        {
            return takeRow(true);
        }

        public void reset()
        {
            currentRow = null;
            stale = false;
        }

        private ValueRow currentRow = null;
        protected CellValue defaultValue;
        protected int columnCount;
        protected TopNHeap columns[];
        protected int heapLimit;
        private boolean stale;
        private RowMeta metaData;
    }

    // writer that widens the row when a column beyond the current count is written
    public static class GrowingRowWriter extends RowWriter
    {
        private void growColumns(int i)
        {
            // Keeps the existing heaps and their cached values, and adds fresh heaps with the same
            // limit for the new columns.
            TopNHeap heaps[] = new TopNHeap[i];
            for(int j = 0; j < heaps.length; j++)
                if(j < columns.length)
                    heaps[j] = columns[j];
                else
                    heaps[j] = new TopNHeap(heapLimit);

            columns = heaps;
        }

        @Override
        protected ValueRow pendingRow(int i)
        {
            // Growth happens here, before the setter reads columns[i], because Java evaluates the
            // array access on the left of an assignment before the right side. Setting column 5
            // when the count is 3 raises the count to 6, pads slots 3 to 5 with the default and
            // adds three heaps.
            ValueRow row = super.pendingRow(i);
            if(i >= columnCount)
            {
                columnCount = i + 1;
                row.resize(columnCount, defaultValue);
                growColumns(columnCount);
            }
            return row;
        }

        private GrowingRowWriter(RowMeta rowmeta, int columns, CellValue defaultvalue)
        {
            super(rowmeta, columns, defaultvalue);
        }
    }
    
    /**
     * Per-column cache of recently offered values, looked up by value through HeapEntry.compare;
     * each entry's key stamps its last use.
     */
    private static class TopNHeap extends SortedList
    {
        private ValueRow.HeapEntry entryAt(int i)
        {
            return (ValueRow.HeapEntry)get(i);
        }

        private TopNHeap(int i)
        {
            super(com.selnotia.data.ValueRow.HeapEntry.class);
            // One probe entry serves every lookup, and its value is replaced on each offer.
            probe = new ValueRow.HeapEntry(null, 0);
            // Keys start at Integer.MIN_VALUE and rise by one per offer, so a smaller key means an
            // older use.
            sequence = 0x80000000;
            overflowCount = 0;
            limit = initialLimit = i;
        }

        private CellValue offer(CellValue cellvalue)
        {
            probe.setValue(cellvalue);
            int i = indexOf(probe);
            ValueRow.HeapEntry heapentry;
            if(i < 0)
            {
                overflowCount++;
                if(limit > 0 && size() >= limit)
                {
                    // evict the entry with the oldest key
                    int j = 0;
                    int l = entryAt(0).getKey();
                    // Scans from the last entry down to index 1, comparing against entry 0, to
                    // find the smallest key. With keys 10, 4 and 7, the entry with key 4 is
                    // removed and its object is reused for the new value.
                    for(int j1 = size() - 1; j1 >= 1; j1--)
                    {
                        int i1 = entryAt(j1).getKey();
                        if(i1 < l)
                        {
                            l = i1;
                            j = j1;
                        }
                    }

                    heapentry = entryAt(j);
                    remove(j, 1);
                    // A clone is cached rather than the argument, which the typed overloads build
                    // from the probe's value.
                    heapentry.setValue((CellValue)cellvalue.clone(null));
                    heapentry.setKey(sequence++);
                } else
                {
                    heapentry = new ValueRow.HeapEntry((CellValue)cellvalue.clone(null), sequence++);
                }
                add(heapentry);
                // After more misses in a row than the limit, the limit drops to 1 and setSize(1,
                // true) is called on the list. With a limit of 50 this happens on the 51st miss in
                // a row.
                if(limit > 1 && overflowCount > limit)
                {
                    limit = 1;
                    setSize(1, true);
                }
            } else
            {
                heapentry = entryAt(i);
                // A hit refreshes the entry's key, clears the miss count and restores the full
                // limit.
                heapentry.setKey(sequence++);
                overflowCount = 0;
                limit = initialLimit;
            }
            return heapentry.getValue();
        }

        /**
         * Each typed overload builds its CellValue from the probe's current value and the new
         * value, then does the lookup.
         */
        private CellValue offer(short word0)
        {
            return offer(CellValue.setShort(probe.getValue(), word0));
        }

        private CellValue offer(int i)
        {
            return offer(CellValue.setInt(probe.getValue(), i));
        }

        private CellValue offer(long l)
        {
            return offer(CellValue.setLong(probe.getValue(), l));
        }

        private CellValue offer(BigDecimal bigdecimal)
        {
            return offer(CellValue.setDecimal(probe.getValue(), bigdecimal));
        }

        private CellValue offer(float f)
        {
            return offer(CellValue.setFloat(probe.getValue(), f));
        }

        private CellValue offer(double d)
        {
            return offer(CellValue.setDouble(probe.getValue(), d));
        }

        private CellValue offer(boolean flag)
        {
            return offer(CellValue.setBoolean(probe.getValue(), flag));
        }

        private CellValue offer(String s)
        {
            return offer(CellValue.setString(probe.getValue(), s));
        }

        private CellValue offer(Date date)
        {
            return offer(CellValue.setDate(probe.getValue(), date));
        }

        private CellValue offer(Time time)
        {
            return offer(CellValue.setDate(probe.getValue(), time));
        }

        private CellValue offer(Timestamp timestamp)
        {
            return offer(CellValue.setDate(probe.getValue(), timestamp));
        }

        @Override
        public Copyable2 newInstance(CopyInfo copyinfo)
        {
            throw new UnsupportedOperationException();
        }

        private final ValueRow.HeapEntry probe;
        private int limit;
        private final int initialLimit;
        private int sequence;
        private int overflowCount;

    }
    
    /**
     * Cache entry that pairs a value with its recency key; comparison uses only the value, through
     * CellValue.compareTo2.
     */
    private static class HeapEntry extends AbstractArray
    {
        @Override
        public Copyable2 newInstance(CopyInfo copyinfo)
        {
            // The new instance shares this entry's value object and key.
            return new HeapEntry(value, key);
        }

        private int getKey()
        {
            return key;
        }

        private void setKey(int i)
        {
            key = i;
        }

        @Override
        public void copy(Constraint constraint, CopyInfo copyinfo)
        {
            super.copy(constraint, copyinfo);
        }

        private CellValue getValue()
        {
            return value;
        }

        private void setValue(CellValue cellvalue)
        {
            value = cellvalue;
        }

        @Override
        public int compare(Constraint constraint, CollateInfo collateinfo)
        {
            return value.compareTo2(((HeapEntry)constraint).getValue());
        }

        private HeapEntry(CellValue cellvalue, int i)
        {
            value = cellvalue;
            key = i;
        }

        private int key;
        private CellValue value;
    }
}
