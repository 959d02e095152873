/*
 * Holds one data item of a pivot table: its summary function code (flags), its show-as code
 * (valueIndex), an optional base field (refTable), a base item (refChain, or a negative
 * legacyIndex for a relative item) and a number format (dataNode). Editing is a round trip:
 * getFormatting loads a new SeriesTypeEditor from the item, and applyFormatting writes the editor
 * back and then invalidates the owner. The two base-item fields exclude each other: setRefChain
 * with an item resets legacyIndex to 0, and a negative legacyIndex drops refChain, so getBaseItem
 * reads either a resolved position or the negative code. Copies are made by newInstance followed
 * by copyFrom, and registered SeriesListeners get onRelease when fireSeriesEvent runs.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.GuardedReference;
import com.selnotia.pivot.PivotItem;
import com.selnotia.util.ListenerList;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.IndexArray;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import java.util.EventListener;
import java.util.EventObject;

import com.selnotia.pivot.SheetImpl;
public class ChartSeriesValue extends AbstractDrawingObject implements FormulaOperand, IndexedObject
{
    /**
     * Registered SeriesListeners; copyFrom copies them from the source item through the copy
     * context.
     */
    private final SeriesEventSender listeners = new SeriesEventSender();
    private final FormulaTokenList ownerTable;
    /**
     * A single event object, built once per item and reused; each time it is sent, it calls
     * onRelease with this item.
     */
    private final SeriesEvent listenerEvent = new SeriesEvent(this) {
        @Override
        protected void dispatch(SeriesListener lst)
        {
            lst.onRelease(getSeries());
        }
    };

    /**
     * The base field the totals are compared with; null means none, which getBaseField reports as
     * -1.
     */
    private FormulaTokenList refTable;
    /**
     * The resolved base item within refTable; it is only meaningful while legacyIndex is not
     * negative.
     */
    private PivotItem refChain;
    /**
     * The item's number format; the constructor takes it from the source table when that table has
     * its own format, else from the book's default.
     */
    private FormatWriter dataNode;
    /**
     * Index of a number format in the book, read by refreshData and bind; 0 makes bind skip the
     * book lookup.
     */
    private int rowIndex;
    /**
     * The summary function code, returned unchanged by getFunctionCode, getSubtotal and
     * peekProperties.
     */
    private short flags;
    /**
     * The show-as code; values 1 to 3 make isIndexed true, and then the base item is written as an
     * index.
     */
    private int valueIndex;
    /**
     * Negative values are the relative base items that getBaseItem returns as they are;
     * setRefChain sets it to 0 when an item is resolved.
     */
    private int legacyIndex;

    public interface SeriesListener extends GuardedReference.Listener<ChartSeriesValue>
    {
        /**
         * Receives the item whose release event is being sent.
         */
        void onRelease(ChartSeriesValue series);
    }

    //Event Types

    private static abstract class SeriesEvent extends EventObject
    {
        //Sender methods

        public ChartSeriesValue getSeries()
        {
            // The cast holds because the only constructor takes a ChartSeriesValue as the source.
            return (ChartSeriesValue) getSource();
        }

        /**
         * Each concrete event picks the listener method to call; the item's only event calls
         * onRelease.
         */
        protected abstract void dispatch(SeriesListener lst);

        //construction

        SeriesEvent(ChartSeriesValue source)
        {
            super(source);
        }
    }

    //Event Senders

    private static class SeriesEventSender extends ListenerList<RuntimeException>
    {
        //Event-sender behavior

        @Override
        protected void dispatch(EventListener lst, EventObject event)
        {
            ((SeriesEvent) event).dispatch((SeriesListener) lst);
        }

        //Construction

        SeriesEventSender()
        {
            // Passes SeriesListener to ListenerList as the listener type, which matches the cast
            // done in dispatch.
            super(SeriesListener.class);
        }
    }

    //List Implementations

    public static class SeriesList extends IndexArray
    {
        //Collection behavior

        @Override
        protected Copyable2 newCopyInstance(CopyInfo context)
        {
            // Returns a new, empty list; the copy's contents are not set here.
            return new SeriesList();
        }

        /**
         * Keeps a typed alias of the backing array so that getItem needs no cast; the cast at the
         * end holds only because the constructor passes ChartSeriesValue.class as the element
         * type.
         */
        @Override
        protected void setElements(Object[] table)
        {
            super.setElements(table);
            items = (ChartSeriesValue[]) table;
        }

        //List behavior

        public ChartSeriesValue getItem(int index)
        {
            return items[index];
        }

        /**
         * Walks the list from the last item to the first and returns the index of the first match
         * found, which is the highest matching index, or -1 for no match or an empty list. It
         * compares each item's source-including name, so an unnamed item is matched by its default
         * name. Example: size 3 with items 0 and 2 matching gives 2, because item 2 is checked
         * first.
         */
        protected int findByTitle(TextBuffer title)
        {
            CacheOwner book = null;
            int itemCount = size();

            while (--itemCount >= 0)
            {
                ChartSeriesValue series = getItem(itemCount);

                if (book == null)
                {
                    // The cache owner is taken from the first item checked, and every later item
                    // is compared through that same owner; an empty list never reaches this line.
                    book = series.getOwnerTable().getOwner().getCacheOwner();
                }

                TextBuffer text = series.getAttributes(true);

                if (text.compareWith(book, title, true) == 0)
                {
                    return itemCount;
                }
            }

            return -1;
        }

        //Fields

        private ChartSeriesValue[] items;

        //Construction

        public SeriesList()
        {
            super(ChartSeriesValue.class);
        }
    }

    //Instance Construction

    public ChartSeriesValue(FormulaTokenList sourceTable)
    {
        // Starts with function code 1 when the source table hasBifOrLinks, else 0, with show-as 0
        // and no name, and marks the new item as selected.
        this(sourceTable, sourceTable.hasBifOrLinks() ? (short) 1 : (short) 0, 0, null);
        setSelected(true);
    }

    protected ChartSeriesValue(FormulaTokenList sourceTable, short flags, int valueIndex, TextBuffer text)
    {
        super(sourceTable.getOwner(), text);
        this.ownerTable = sourceTable;
        this.flags = flags;
        this.valueIndex = valueIndex;

        // Takes the table's own default data when the table has its own format, so items of such
        // tables do not share the book's default number format.
        dataNode = sourceTable.hasOwnFormat() ? sourceTable.createDefaultData() : getOwner().getBook().getDefaultNumberFormat();
    }

    //Copy Interface

    @Override
    public Copyable2 newInstance(CopyInfo context)
    {
        // Builds the copy on a copy of the owner table through the public constructor; the flags
        // that constructor picks are then replaced by copyFrom.
        return new ChartSeriesValue((FormulaTokenList) ownerTable.copyOf(context));
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo context)
    {
        ChartSeriesValue from = (ChartSeriesValue) source;
        // Listeners are copied first, then the plain codes, then base state, and the object
        // references last.
        listeners.copy(from.listeners, context);

        flags = from.flags;
        valueIndex = from.valueIndex;
        legacyIndex = from.legacyIndex;

        super.copyFrom(source, context);

        // Each reference is copied through the same context, and a null reference stays null.
        refTable = from.refTable != null ? (FormulaTokenList) from.refTable.copyOf(context) : null;
        refChain = from.refChain != null ? (PivotItem) from.refChain.copyOf(context) : null;
        dataNode = from.dataNode != null ? (FormatWriter) from.dataNode.copyOf(context) : null;
    }

    //Properties

    protected TextBuffer getAttributes(boolean includeSource)
    {
        // Starts from the name set on the item itself, which is null when it has none.
        TextBuffer properties = super.getProperties();

        // With includeSource or legacy naming, an unnamed item gets NameProvider's default built
        // from the owner table and the function code, and a named item keeps its own name.
        if (includeSource || getOwner().isLegacyNaming())
        {
            if (properties == null)
            {
                properties = NameProvider.defaultName(getOwnerTable(), peekProperties());
            }
        }
        else
        {
            // On the other path the owner table's title is used: as it stands for an unnamed item,
            // or formatted by PivotResourceNames with the owner's string 0 when the item has a
            // name.
            TextBuffer title = ownerTable.getProperties();

            if (properties == null)
            {
                properties = title;
            }
            else
            {
                properties = new TextBuffer(PivotResourceNames.format(getOwner().getString((short) 0), title.toString()));
            }
        }
        return properties;
    }

    /**
     * The shown name takes the path without the source, so an unnamed item shows its field's
     * title.
     */
    @Override
    public TextBuffer getProperties()
    {
        return getAttributes(false);
    }

    /**
     * The raw function code, used for default names and by SeriesTypeEditor.loadFrom.
     */
    protected short peekProperties()
    {
        return flags;
    }

    /**
     * When the owner's compatibility level is above 0, code 2 and every code from 7 up are
     * rejected and flags stays as it was. Example: level 1 and code 8 throw UNSUPPORTED_FUNCTION,
     * while level 0 accepts 8.
     */
    protected void setFlags(short newFlags) throws InvalidRangeException
    {
        if (ownerTable.getOwner().getCompatibilityLevel() > 0 && (newFlags == 2 || newFlags >= 7))
        {
            throw new InvalidRangeException(InvalidRangeException.UNSUPPORTED_FUNCTION);
        }
        flags = newFlags;
    }

    protected int getValueIndex()
    {
        return valueIndex;
    }

    public void setValueIndex(int indexValue)
    {
        valueIndex = indexValue;
    }

    protected FormulaTokenList getRefTable()
    {
        return refTable;
    }

    /**
     * Sets only the field; refChain and legacyIndex stay as they were.
     */
    protected void setRefTable(FormulaTokenList ref)
    {
        refTable = ref;
    }


    protected int getLegacyIndex()
    {
        return legacyIndex;
    }

    /**
     * A negative index drops the resolved item, so getBaseItem returns the index itself; a
     * non-negative index keeps refChain.
     */
    protected void setLegacyIndex(int index)
    {
        legacyIndex = index;
        if (index < 0)
            refChain = null;
    }


    protected PivotItem getRefChain()
    {
        return refChain;
    }

    /**
     * A non-null item resets legacyIndex to 0 so that no relative code overrides it; null leaves
     * legacyIndex untouched.
     */
    protected void setRefChain(PivotItem ref)
    {
        refChain = ref;
        if (refChain != null)
        {
            legacyIndex = 0;
        }
    }


    public FormulaTokenList getOwnerTable()
    {
        return ownerTable;
    }

    /**
     * The summary function: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count of
     * numbers, 7 stdDev, 8 stdDevP, 9 var, 10 varP.
     */
    public short getFunctionCode()
    {
        return flags;
    }

    /**
     * Takes the function, the way values are shown, the base field and item, the format and the
     * name of another data item.
     */
    public void copySettings(ChartSeriesValue model)
    {
        // The codes are copied as they are, but the base field and item are looked up again in
        // this item's own owner.
        flags = model.flags;
        valueIndex = model.valueIndex;
        legacyIndex = model.legacyIndex;
        // The base field is matched by position among this owner's fields. Example: the model's
        // base field index is 4 and this owner has 3 fields, which gives null.
        refTable = model.refTable != null && model.refTable.getFieldIndex() < getOwner().getFieldCount() ? getOwner().getField(model.refTable.getFieldIndex()) : null;
        // The base item is matched by its legacyNewIndex inside the refTable resolved just above,
        // and is null when that table is null or too short.
        refChain = refTable != null && model.refChain != null && model.refChain.getLegacyNewIndex() < refTable.getTokenListSize() ? refTable.getTokenAtIndex(model.refChain.getLegacyNewIndex()) : null;
        // Both items now hold the same FormatWriter object.
        dataNode = model.dataNode;
        // A model without a name of its own leaves this item's current name in place.
        TextBuffer name = model.getNameText();
        if (name != null)
            setName(name);
    }

    //The data item as dataField elements and records give it

    /**
     * The index of the field the item totals among the fields of its table.
     */
    @Override
    public int getFieldIndex()
    {
        return ownerTable.getFieldIndex();
    }

    /**
     * The name the item shows: its own, or the name of its function and field (as files keep it).
     */
    public TextBuffer getDisplayName()
    {
        return getAttributes(true);
    }

    /**
     * The item's name; with includeSource an item without a name of its own gets the name of its
     * function and field.
     */
    public TextBuffer getName(boolean includeSource)
    {
        return getAttributes(includeSource);
    }

    /**
     * The summary function, numbered as getFunctionCode gives it.
     */
    public short getSubtotal()
    {
        return flags;
    }

    /**
     * Goes through setFlags, so the compatibility check applies and its InvalidRangeException
     * reaches the caller.
     */
    public void setSubtotal(short function)
    {
        setFlags(function);
    }

    /**
     * How the totals show: 0 as they are, then as the difference from, the percent of or the
     * percent difference from a base item, as a running total, as percents of the row, the column
     * or the whole total, and as an index.
     */
    public int getShowDataAs()
    {
        return valueIndex;
    }

    /**
     * Stores the code without a range check and leaves the base field and item as they are.
     */
    public void setShowDataAs(short showAs)
    {
        valueIndex = showAs;
    }

    /**
     * The field the totals are compared with, -1 for none.
     */
    public int getBaseField()
    {
        return refTable != null ? refTable.getFieldIndex() : -1;
    }

    public void setBaseField(int index)
    {
        // An index outside 0 to fieldCount-1 clears the base field; the base item is always
        // dropped, while legacyIndex is kept.
        refTable = index >= 0 && index < getOwner().getFieldCount() ? getOwner().getField(index) : null;
        refChain = null;
    }

    /**
     * The item of the base field the totals are compared with: its index in the field, -1 for the
     * previous item and -2 for the next.
     */
    public int getBaseItem()
    {
        // A resolved item gives its position through refTable.findState; otherwise a negative
        // legacyIndex is returned as it stands and any other value reads as 0. Example:
        // legacyIndex -2 with no refChain gives -2.
        if (refChain != null && refTable != null)
            return refTable.findState(refChain);
        return legacyIndex < 0 ? legacyIndex : 0;
    }

    /**
     * A negative index goes through setLegacyIndex, which drops refChain; an index past the base
     * field's items, or no base field, passes null, which leaves legacyIndex unchanged.
     */
    public void setBaseItem(int index)
    {
        if (index < 0)
            setLegacyIndex(index);
        else
            setRefChain(refTable != null && index < refTable.getTokenListSize() ? refTable.getTokenAtIndex(index) : null);
    }

    public FormatWriter getNumberFormat()
    {
        return dataNode;
    }

    public void setNumberFormat(FormatWriter format)
    {
        dataNode = format;
    }

    /**
     * The series a rule of a format selection reads: the data item itself.
     */
    public ChartSeriesValue getSeries()
    {
        return this;
    }

    /**
     * The area a format selection names the data item by: the data item itself.
     */
    public Disposable getArea()
    {
        return this;
    }

    public boolean isBlank()
    {
        return false;
    }

    public boolean isDataItem()
    {
        return true;
    }

    public void mark()
    {
        // mark and unmark set the selection state through setSelected.
        setSelected(true);
    }

    public void unmark()
    {
        setSelected(false);
    }

    /**
     * Data items have no details of their own to show.
     */
    public void setShowDetails(boolean shown)
    {
    }

    //Stale state

    protected void clearStaleRef()
    {
        // Checks by identity that refTable is still one of the owner's fields; when it is not, the
        // base field and item are cleared and show-as returns to 0. Items without a base field are
        // not touched.
        if (refTable != null)
        {
            int linkCount = getOwner().getFieldCount();

            for (int index = 0; index < linkCount; ++index)
            {
                if (refTable == getOwner().getField(index))
                {
                    return;
                }
            }

            refTable = null;
            refChain = null;
            valueIndex = 0;
        }
    }

    public boolean isError()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isRange()
    {
        throw new UnsupportedOperationException();
    }

    public void setEnabled(boolean enable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void prepare()
    {
    }

    @Override
    protected void finish()
    {
    }

    @Override
    protected boolean isReady()
    {
        return false;
    }

    //Specialization

    @Override
    protected SeriesType getFormatting()
    {
        // Each call creates a new editor loaded from the current state; changes made in it reach
        // the item only through applyFormatting.
        SeriesTypeEditor editor = new SeriesTypeEditor(getContext());

        editor.loadFrom(this);

        return editor;
    }

    @Override
    protected void applyFormatting(SeriesType request) throws XlsException
    {
        // The request must be an editor produced by getFormatting, which the cast requires.
        SeriesTypeEditor editor = (SeriesTypeEditor) request;
        editor.applyTo(this);

        // The owner is invalidated only after every setting has been written.
        getOwner().invalidate();
    }

    @Override
    protected void setFormatting(SeriesType properties) throws PropertyKeys
    {
        // Only checks the request: on a visible owner table, any axis kind other than DEFAULT is
        // refused. Nothing is stored here.
        if (ownerTable.isVisible() && properties.getAxisKind() != SeriesFormat.Axis.DEFAULT)
        {
            throw new PropertyKeys(PropertyKeys.AXIS_NOT_ALLOWED);
        }
    }

    //Event Senders

    public ListenerList getListeners()
    {
        return listeners;
    }

    //Complex fields

    public int getFlagsValue()
    {
        return peekProperties();
    }

    public int getValueIndexValue()
    {
        return getValueIndex();
    }

    /**
     * The base field's legacy index as it is written out, 0 when there is no base field.
     */
    public int getRefLegacyIndex()
    {
        FormulaTokenList ref = getRefTable();
        return ref != null ? ref.getLegacyNewIndex() : 0;
    }

    /**
     * For show-as codes 1 to 3 with a non-negative legacyIndex, returns the resolved item's index
     * and requires refChain to be set; in every other case legacyIndex is returned as it is.
     * Example: show-as 2, legacyIndex 0 and refChain at index 4 give 4, and show-as 2 with
     * legacyIndex -1 gives -1.
     */
    public int getChainLegacyIndex()
    {
        int legacyIndex = getLegacyIndex();

        if (legacyIndex >= 0 && isIndexed() && getRefChain() == null)
        {
            throw new AssertionError();
        }

        return legacyIndex >= 0 && isIndexed() ? getRefChain().getLegacyNewIndex() : legacyIndex;
    }

    // value types 1 to 3 refer to an item of the referenced table
    boolean isIndexed()
    {
        int type = getValueIndex();
        return type == 1 || type == 2 || type == 3;
    }

    protected void fireSeriesEvent() throws XlsException
    {
        // Sends the shared event, so each registered listener gets onRelease with this item.
        listeners.fire(listenerEvent);
    }

    //Update Processing

    @Override
    public void refresh()
    {
        refreshData();
    }

    private void refreshData()
    {
        // Reloads the number format from the book at rowIndex and replaces whatever
        // setNumberFormat or setDataNode stored before.
        setDataNode(getBook().getNumberFormat(rowIndex));
    }

    /**
     * Must be set before refresh or bind for them to read the right book format.
     */
    protected final void setRowIndex(int index)
    {
        rowIndex = index;
    }

    /**
     * Returns the current format instead of creating one.
     */
    @Override
    protected final FormatWriter createDefaultData()
    {
        return dataNode;
    }

    protected final void setDataNode(FormatWriter node)
    {
        dataNode = node;
    }

    //Basic requirements

    @Override
    public boolean isLinked()
    {
        return true;
    }

    /**
     * isSelected is fixed at true, whatever mark or unmark set.
     */
    @Override
    protected boolean isSelected()
    {
        return true;
    }

    /**
     * The item cannot be moved, resized or rotated, but it can be deleted.
     */
    @Override
    protected boolean canMove()
    {
        return false;
    }

    @Override
    protected boolean canResize()
    {
        return false;
    }

    @Override
    protected boolean canRotate()
    {
        return false;
    }

    @Override
    protected boolean canDelete()
    {
        return true;
    }

    @Override
    protected int findState(FormulaOperand target)
    {
        // No operand is ever found within a data item.
        return -1;
    }

    /**
     * Marks the formats this series refers to as used. A row index of 0 skips the book lookup.
     */
    @Override
    protected void bind(SheetImpl template)
    {
        if (rowIndex != 0)
            template.getBook().getNumberFormat(rowIndex).setUsedIndexFlag();
        // dataNode can be null after copyFrom from an item without a format.
        if (dataNode != null)
            dataNode.setUsedIndexFlag();
    }


    /**
     * A code that setFlags rejects is dropped and the previous flags stay. Example: compatibility
     * level 1 and code 7 leave the old code in place.
     */
    public void setFlagsValue(int flags)
    {
        try
        {
            setFlags((short) flags);
        }
        catch (InvalidRangeException e)
        {
        }
    }

    /**
     * Stores the code without a range check.
     */
    public void setValueIndexValue(int axisIndex)
    {
        setValueIndex(axisIndex);
    }


    /**
     * The index is passed straight to the owner's getField.
     */
    public void setRefTableIndex(int tableIndex)
    {
        setRefTable(getOwner().getField(tableIndex));
    }

    /**
     * A negative index becomes a relative base item. A non-negative index is resolved only for
     * show-as codes 1 to 3 with a base field set and is ignored otherwise, so the show-as code and
     * base field must be set before this call.
     */
    public void setRefChainIndex(int chainIndex)
    {
        if (chainIndex < 0)
            setLegacyIndex(chainIndex);
        else if (isIndexed() && getRefTable() != null)
        {
            setLegacyIndex(0);
            FormulaTokenList table = getRefTable();
            setRefChain(table.getTokenAtIndex(chainIndex));
        }
    }

    @Override
    public int getOwnerIndex()
    {
        // Uses the owner table's legacy index, which is the same index getFieldIndex reports for
        // the field.
        return getOwnerTable().getLegacyNewIndex();
    }

    @Override
    public String getPropertiesText()
    {
        // Uses the name without the source, as getProperties gives it.
        return getProperties().toString();
    }

}
