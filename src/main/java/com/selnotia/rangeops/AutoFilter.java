package com.selnotia.rangeops;

import com.selnotia.biff.AnchorInfo;
import com.selnotia.biff.BiffBook;
import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.biff.BindingBase;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.ControlObj;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.RangeBinding;
import com.selnotia.biff.SheetData;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Base64Util;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueList;
import com.selnotia.util.XlsException;
import com.selnotia.util.array.IntArrayBuilder;

/********************************************************************
 * This class selects a subset of rows from a list based on the criteria
 * specified.
 ********************************************************************
 */
public class AutoFilter extends AbstractCopyable
{
    /**
     * Scratch range reused by rebuild and attach; its contents are only valid right after it is
     * filled.
     */
    private final transient CellRange2 tmpRange = new CellRange2();
    final transient MatrixCell anchorCell = new MatrixCell();
    final transient LocaleInfo rangeHelper = new LocaleInfo();

    private transient CollateInfo cellHelper;
    /**
     * One entry per distinct value in rows, giving how many sorted cells shared that value; see
     * buildRowGroups.
     */
    private int[] visibleRows;
    private boolean filtering;
    /**
     * Starts true so that the first rebuild request fills the list.
     */
    private boolean needsRebuild = true;
    /**
     * Set by FilterBinding.markChanged; while true, detach leaves the binding in place.
     */
    private transient boolean applying;
    private final FilterBinding binding;
    private final ValueList rows = new ValueList(MatrixCell.class);
    private final FilterCriteria criteria1 = new FilterCriteria();
    private final FilterCriteria criteria2 = new FilterCriteria();
    private boolean hidden;
    private boolean evalOnly;
    private final TextBuffer criteriaSet = new TextBuffer();
    private boolean hasCriteria;
    private boolean wildcard;
    private boolean matchAll;
    /**
     * Nine-bit value kept in bits 7 to 15 of the stored record flags; see readFrom and
     * writeRecord.
     */
    private int flags;
    private boolean skipBlank;
    private final transient Selection parent;
    private ControlObj filterRecord;
    private RowFormat filterRecordHolder = new RowFormat(null);

    /**
     * Copy constructor: the binding is created fresh here and filled from the source in
     * copyFields.
     */
    protected AutoFilter(AutoFilter h, CopyInfo t)
    {
        super(h, t);
        parent = (Selection)Base64Util.copyObject((Copyable)h.parent, t);
        binding = new FilterBinding(getSheet());
    }

    /**
     * A new filter starts with cleared criteria and evalOnly set, so isEmptyFilter reports true.
     */
    AutoFilter(Selection parent)
    {
        this.parent = parent;
        binding = new FilterBinding(getSheet());
        reset(true);
        filterRecordHolder.setFilter(this);
    }

    protected Copyable2 newCopy(CopyInfo t)
    {
        return new AutoFilter(this, t);
    }

    protected void copyFields(Constraint r, CopyInfo t)
    {
        AutoFilter h = (AutoFilter)r;

        applying = h.applying;
        binding.copy(h.binding, t);
        rows.copy(h.rows, t);
        criteria1.copy(h.criteria1, t);
        criteria2.copy(h.criteria2, t);
        hidden = h.hidden;
        evalOnly = h.evalOnly;
        criteriaSet.copyFrom(h.criteriaSet);
        hasCriteria = h.hasCriteria;
        wildcard = h.wildcard;
        matchAll = h.matchAll;
        flags = h.flags;
        skipBlank = h.skipBlank;

        super.copyFields(r, t);

        filterRecord = (ControlObj)Base64Util.copyObject((Copyable)h.filterRecord, t);
        filterRecordHolder = (RowFormat)Base64Util.copyObject((Copyable)h.filterRecordHolder, t);
        // the copy of the list lists this filter's rows
        filterRecordHolder.setFilter(this);
    }

    private final CollateInfo getCellHelper()
    {
        if (cellHelper == null) cellHelper = new CollateInfo(getCache());
        return cellHelper;
    }

    private final SheetData getSheet()
    {
        return parent.getSheet();
    }

    private final BiffBook getBook()
    {
        return getSheet().getBook();
    }

    private CacheOwner getCache()
    {
        return getBook().getContext();
    }

    /**
     * Offset of the filter column inside the parent's first range. For example, a range starting
     * at column 2 with the filter on column 5 gives 3.
     */
    public int countRows()
    {
        return getHolder().getColumn()-parent.getFirstRange().getFirstColumn();
    }

    /**
     * Brings the list up to date first, then caps the count at 1000 even when more rows are held.
     */
    protected int rowCount()
    {
        refreshRows();
        return rows.size() <= 1000?rows.size():1000;
    }

    /**
     * Narrows range to the filter's own column while keeping the rows that the parent range spans.
     */
    protected void applyRange(CellRange2 range)
    {
        range.copyFrom(parent.getFirstRange());
        parent.fillRange(range);
        range.setFirstColumn(getHolder().getColumn());
        range.setLastColumn(getHolder().getColumn());
    }

    private TextBuffer criteriaAt(int i)
    {
        return (rowValueOf(rowAt(i)));
    }

    /**
     * A null cell gives an empty buffer, so callers can compare without a null check.
     */
    private TextBuffer rowValueOf(MatrixCell m)
    {
        LocaleInfo n = new LocaleInfo();
        if (m != null)
            m.formatText(n, getCache());
        return n;
    }

    protected MatrixCell rowAt(int i)
    {
        return (MatrixCell)rows.get(i);
    }

    public boolean isHidden()
    {
        return hidden;
    }

    protected boolean canFilter()
    {
        return getSheet().isAllowed(4096);
    }

    protected boolean isSkipBlank()
    {
        return skipBlank;
    }

    /** The two criteria must both hold (the flag given as the last argument of setCriteriaOps). */
    public boolean isAnd()
    {
        return skipBlank;
    }

    public boolean isCriteriaSet()
    {
        return hasCriteria;
    }

    protected boolean isIgnoreCase()
    {
        return wildcard;
    }

    protected boolean isMatchAll()
    {
        return matchAll;
    }

    private void refreshRows()
    {
        rebuild(true);
    }

    private void rebuild(boolean sort)
    {
        // The filtering flag guards against re-entry, because rowCount() below calls back into
        // rebuild.
        if (!needsRebuild || filtering)
            return;

        RowFormat c = getHolder();

        // This must be set before the first rowCount() call, otherwise that call would run this
        // rebuild again.
        filtering = true;

        applyRange(tmpRange);
        int ci = c.getIndex();
        int cp = -1;
        MatrixCell cv = null;

        // Remember the selection: the cell when the index is inside the list, or the distance past
        // its end. For example, 5 rows and index 7 keep cp = 2.
        if (ci > -1 && ci < rowCount())
        {
            cv = rowAt(ci);
            cp = ci;
        }
        else if (ci >= rowCount())
            cp = ci-rowCount();

        boolean adjust = false;
        rows.clear();
        // Cleared here and set again by addRow when a blank cell is met.
        setHidden(false);

        if (sort)
        {
            rows.sort(false);
            // The first row of the range is the header; its value goes to criteriaSet and is not
            // listed. For example, rows 10 to 14 list rows 11 to 14.
            int r = tmpRange.getRowCount()-1;
            criteriaSet.setFirst(rowValueOf(getSheet().getCell(tmpRange.getFirstRow(), c.getColumn())));

            SortedIntSet filteredIndexes = parent.buildTargets(countRows());
            if (filteredIndexes.isEmpty())
            {
                for (int i=1; i <= r; i++)
                {
                    addRow(getSheet().getCell(tmpRange.getFirstRow()+i, c.getColumn()));
                }
            }
            else
            {
                // the current position is only restored when it pointed at a row
                adjust = (cv != null || cp > -1);
                while (filteredIndexes.hasRemaining())
                {
                    addRow(getSheet().getCell(filteredIndexes.nextValue(), c.getColumn()));
                }
            }

            // Sorting must come before buildRowGroups, which only merges neighbouring equal
            // values.
            rows.sort(true, false, getCellHelper());

            visibleRows = buildRowGroups();

            if (adjust)
                adjustPosition(cp, cv, rowValueOf(cv));
        }

        needsRebuild = false;
        filtering = false;
    }

    /**
     * Null, empty and empty-text cells are kept out of the list and only set the hidden flag.
     */
    private void addRow(MatrixCell m)
    {
        if (m == null || m.isEmpty() || m.type == 2 && (m.text == null || m.text.length() == 0))
            setHidden(true);
        else
            rows.add(m);
    }

    /**
     * Restores the selection after a rebuild. A position past the old end keeps its distance from
     * the new end. Otherwise the old cell is looked up, and when its text no longer matches,
     * neighbours that collate equal are tried. No match leaves the index at -1.
     */
    private void adjustPosition(int i, MatrixCell cold, TextBuffer oldValue)
    {
        if (i > -1 && cold == null)
            getHolder().setIndex(rowCount()+i);
        else
        {
            int cp = rows.indexOf(cold);
            boolean found = (cp >= 0 && oldValue.compareTo(getCache(), criteriaAt(cp), true) == 0);
            // look for the same text among neighbours that sort equal, first after then before
            if (!found && cp >= 0)
            for(int i1=0; i1 <= 1; i1++)
            {
                boolean rep = false;
                int k = cp+(i1 == 0?1:-1);
                CollateInfo sh = getCellHelper();
                while (k >= 0 && k < rowCount() && cold.compare(rowAt(k), sh) == 0)
                {
                    if (oldValue.compareTo(getCache(), criteriaAt(k), true) == 0)
                    {
                        rep = true;
                        cp = k;
                        break;
                    }
                    k += (i1 == 0?1:-1);
                }
                if (rep)
                {
                    found = true;
                    break;
                }
            }
            if (!found && cp >= 0)
            {
                cp = -1;
            }
            getHolder().setIndex(cp);
        }
    }

    protected int getRangeIndex()
    {
        return binding.getFlags();
    }

    protected ControlObj getFilterRecord()
    {
        return filterRecord;
    }

    protected ControlObj.ListControlState getRecordView()
    {
        return (ControlObj.ListControlState)filterRecord.getState();
    }

    protected RowFormat getHolder()
    {
        return filterRecordHolder;
    }

    /**
     * The column of the filter by its place among the filters of its selection: the first column
     * of the filter range, on by one for each filter before it; -1 while the sheet has no filter
     * range.
     */
    protected int getPlaceColumn()
    {
        CellRange2 r = parent.getFirstRange();
        int i = parent.indexOf(this);
        return r != null && i >= 0 ? r.getFirstColumn()+i : -1;
    }

    protected FilterCriteria getCriteria1()
    {
        return criteria1;
    }

    protected FilterCriteria getCriteria2()
    {
        return criteria2;
    }

    private void reset(boolean q)
    {
        hasCriteria = false;
        wildcard = true;
        matchAll = false;
        flags = 10;
        skipBlank = false;
        evalOnly = q;
        criteria1.clear();
        criteria2.clear();
    }

    protected void markNeedsRebuild()
    {
        needsRebuild = true;
    }

    /**
     * Both criteria blocks come first. The text of each follows after both blocks, in order, using
     * the lengths found in the blocks.
     */
    protected void readFrom(BiffReader b) throws Exception
    {
        short flags = b.readShort();
        int l1 = readCriteria(b, criteria1);
        int l2 = readCriteria(b, criteria2);

        if (l1 > 0) readText(b, criteria1, l1);
        if (l2 > 0) readText(b, criteria2, l2);

        criteria1.commit();
        criteria2.commit();

        // For example, flags 0x0191 give hasCriteria, no wildcard or matchAll, this.flags 3, and
        // skipBlank false because bit 0 is set.
        hasCriteria = (flags&0x10) != 0;
        if (hasCriteria)
        {
            wildcard = (flags&0x20) != 0;
            matchAll = (flags&0x40) != 0;
            // Masking before the shift keeps the result within 0 to 511 even when the short read
            // is negative.
            this.flags = (flags&0xFF80)>>7;
        }
        // Bit 0 is stored inverted; writeRecord sets it when skipBlank is false.
        skipBlank = (flags&1) == 0;
        // criteria read are in force, whether the drop-down is attached before or after
        evalOnly = !getHolder().isFiltered();
    }

    /**
     * Reads one criteria block and returns the length of the text stored after the blocks, or 0
     * when there is none.
     */
    private int readCriteria(BiffReader b, FilterCriteria c) throws Exception
    {
        int len = 0;
        c.opCode = b.readUnsignedByte();
        c.type = b.readUnsignedByte();

        switch(c.opCode)
        {
        case 0:
        case 10:
        case 12:
        case 14:
            b.skip(8);
            break;
        case 2:
            // read as opcode 4 from here on
            c.value1.setNumber(rkValue(b.readInt()));
            b.skip(4);
            c.opCode = 4;
            break;
        case 4:
            c.value1.setNumber(b.readDouble());
            break;
        case 6:
            b.skip(4);
            // Only opcode 6 carries a text length.
            len = b.readUnsignedByte();
            b.skip(3);
            break;

        case 8:
            if (b.readUnsignedByte() == 0)
                c.value1.setBoolean(b.readUnsignedByte() == 1);
            else
                c.value1.setError(b.readUnsignedByte());
            b.skip(6);
            break;
        // Unknown opcodes read nothing past the two leading shorts.
        default:
            break;
        }

        return len;
    }

    /**
     * Reads the text of a criteria, stored after both blocks with its option byte but without its
     * length (len characters), as the criteria's value.
     */
    private void readText(BiffReader b, FilterCriteria c, int len) throws Exception
    {
        TextBuffer t = new TextBuffer();
        b.readChars(t, len, null);
        c.value1.setText(t);
    }

    /**
     * The number an RK value stands for: an integer (bit 1) or the high 30 bits of a double,
     * divided by 100 when bit 0 is set.
     */
    private static double rkValue(int v)
    {
        double d = (v & 2) != 0 ? (double) (v >> 2) : Double.longBitsToDouble((long) (v & 0xfffffffc) << 32);
        return (v & 1) != 0 ? d / 100 : d;
    }

    /**
     * The filter that stands for this one in the copy t makes: the filter at the same place in
     * the auto filter of the copy's target sheet when there is one, else a copy of this filter.
     */
    protected AbstractCopyable copyFor(CopyInfo t)
    {
        if (t instanceof CopyContext)
        {
            Selection target = ((CopyContext)t).getInfo();
            int i = parent.indexOf(this);
            if (target != null && target != parent && i >= 0 && i < target.getCellCount())
                return target.getCell(i);
        }
        return (AbstractCopyable)Base64Util.copyObject((Copyable)this, t);
    }

    private void setHidden(boolean b)
    {
        hidden = b;
    }

    /**
     * filterRecord must be set first: attach reads the control's anchor to place the binding on
     * that single cell.
     */
    protected void attach(ControlObj r)
    {
        filterRecord = r;
        getHolder().attach(this);
        evalOnly = !getHolder().isFiltered();
        AnchorInfo n = filterRecord.getPlan();
        tmpRange.setRange(n.getRow(), n.getCol(), n.getRow(), n.getCol());
        binding.assign(tmpRange);
        binding.setRange(getSheet(), false);
        markNeedsRebuild();
    }

    /**
     * Creates the drop-down control on one cell: the anchor spans (r, c) to (r+1, c+1).
     */
    protected void createFilter(int r, int c)
    {
        AnchorInfo n = new AnchorInfo();
        n.setRow(r);
        n.setCol(c);
        n.setEndRow(r+1);
        n.setEndCol(c+1);
        n.fixed = true;
        ControlObj r2 =  new ControlObj(getSheet(), n);
        r2.setFilterControl(true);
        ControlObj.ListControlState b = (ControlObj.ListControlState)r2.getState();
        b.setStyle(2);
        b.setList(filterRecordHolder);
        b.setMultiSelect(true);
        filterRecordHolder.setFilter(b);
        getSheet().getOwner().addControl(r2);
        r2.handler.setLocked(true);
        attach(r2);
    }

    protected void detach(boolean deleteFlag) throws XlsException
    {
        // A second call does nothing, because the first one sets filterRecord to null.
        if (filterRecord != null)
        {
            getSheet().getOwner().removeControl(filterRecord);
            filterRecord = null;

            // Once FilterBinding.markChanged has run, the binding is kept.
            if (!applying)
                binding.detach(getSheet(), deleteFlag);
        }
    }

    protected void writeRecord(BiffRecordWriter c, int id) throws Exception
    {
        // Nothing is written when both criteria are off, so no record of this id exists for the
        // column.
        if (criteria1.opCode == 0 && criteria2.opCode == 0)
            return;

        c.beginRecord(158);
        c.writeShort((short)id);

        int flags = 0;
        // The flag layout matches readFrom. For example, skipBlank false, hasCriteria set and
        // this.flags 3 give 0x0191.
        if (!skipBlank) flags |= 1;
        if (hasCriteria)
        {
            flags |= 0x10;

            if (wildcard) flags |= 0x20;
            if (matchAll) flags |= 0x40;

            // Only the low nine bits of this.flags survive, so 600 is written as 88.
            flags |= (this.flags<<7)&0xFF80;
        }
        else
        {
            // Bits 4 and 8 mark "=" criteria and are used only when hasCriteria is false.
            if (criteria1.opCode != 0 && criteria1.type == 2) flags |= 4;
            if (criteria2.opCode != 0 && criteria2.type == 2) flags |= 8;
        }
        c.writeShort((short)flags);

        int l1 = writeCriteria(c, criteria1);
        int l2 = writeCriteria(c, criteria2);

        // Texts are written after both criteria blocks, in the order readFrom expects.
        if (l1 > 0)
        {
            c.beginSegment();
            c.writeText(criteria1.value1.text);
            c.endSegment();
        }
        if (l2 > 0)
        {
            c.beginSegment();
            c.writeText(criteria2.value1.text);
            c.endSegment();
        }
        c.endRecord();
    }

    /**
     * Writes one criteria block and returns the length of text written for it, or 0 when there is
     * none.
     */
    private int writeCriteria(BiffRecordWriter c, FilterCriteria f) throws Exception
    {
        int len = 0;

        switch(f.opCode)
        {
        // An unused criteria takes ten zero bytes.
        case 0:
            c.writePadding(10);
            break;
        case 10:
        case 12:
        case 14:
            // these opcodes carry no value; falls through to write the text layout
            f.value1.setEmpty();
        case 6:
            c.writeByte((byte)f.opCode);
            c.writeByte((byte)f.type);
            c.writePadding(4);
            if (!f.value1.isEmpty())
            {
                c.beginSegment();
                len = c.writeText(f.value1.text);
            }
            c.writeByte((byte)len);
            c.writePadding(3);
            break;
        case 4:
            c.writeByte((byte)f.opCode);
            c.writeByte((byte)f.type);
            c.writeDouble(f.value1.number);
            break;
        case 8:
            c.writeByte((byte)f.opCode);
            c.writeByte((byte)f.type);
            boolean b = f.value1.isError();
            c.writeByte((byte)BiffRecordWriter.toInt(b));
            c.writeByte((byte)(b?f.value1.getErrorCode():BiffRecordWriter.toInt(f.value1.isTrue())));
            c.writePadding(6);
            break;
        default:
            break;
        }

        return len;
    }

    /**
     * Collapses each run of equal values in the sorted list to its first cell and returns the run
     * lengths. For example, A, A, B, C, C, C leaves A, B, C and returns {2, 1, 3}. With 0 or 1
     * rows the result is {0} or {1}.
     */
    private int[] buildRowGroups()
    {
        IntArrayBuilder b = new IntArrayBuilder();
        b.ensure(rows.size());

        if (rows.size() > 1)
        {
            for (int i=0; i < rows.size();)
            {
                int si = i;
                TextBuffer cv = criteriaAt(i);
                for (i++; i < rows.size() && cv.compareTo(getCache(), criteriaAt(i), true) == 0; i++);
                int d = i-si;
                if (d > 1)
                {
                    rows.removeRange(si+1, d-1);
                    // Moves i back by the number removed, so it again points at the first cell
                    // after the kept one.
                    i -= d-1;
                }
                b.add(d);
            }

            b.shrink();
        }
        else
            b.add(rows.size());
        return (b.toArray());
    }

    private void validate() throws XlsException
    {
    }

    protected int getFlags()
    {
        return flags;
    }

    /**
     * evalOnly counts as empty even when criteria are stored.
     */
    public boolean isEmptyFilter()
    {
        return evalOnly || criteria1.opCode == 0 && criteria2.opCode == 0;
    }

    /**
     * Leaves evalOnly set, so the filter reads as empty afterwards.
     */
    protected void resetFilter() throws XlsException
    {
        reset(true);
        validate();
    }

    /**
     * Null or empty terms clear the value. "=" terms stay text; other terms are parsed and fall
     * back to text. ignoreCase is stored as skipBlank, and hasCriteria is cleared so that
     * writeRecord uses the per-criteria bits.
     */
    private void applyCriteria(int type1, int type2, String a, String b, boolean ignoreCase)
    {
        criteria1.type = type1;
        if(null == a || a.length() == 0)
        {
            criteria1.value1.setEmpty();
        }
        else if(type1 == 2)
        {
            criteria1.value1.setText(a);
        }
        else
        {
            if(!criteria1.value1.parseNumber(getCache(), new TextBuffer(a), null))
            {
                criteria1.value1.setText(a);
            }
        }
        criteria1.computeType();
        criteria2.type = type2;
        if(null == b || b.length() == 0)
        {
            criteria2.value1.setEmpty();
        }
        else if(type2 == 2)
        {
            criteria2.value1.setText(b);
        }
        else
        {
            if(!criteria2.value1.parseNumber(getCache(), new TextBuffer(b), null))
            {
                criteria2.value1.setText(b);
            }
        }
        criteria2.computeType();
        criteria1.commit();
        criteria2.commit();
        skipBlank = ignoreCase;
        hasCriteria = false;
        evalOnly = false;
    }

    /**
     * Set the criteria for AutoFilter, both using the "=" operator.
     * The second criteria is off when its term is null.
     * @see #setCriteriaOps(int, int, String, String, boolean)
     * @param term1 The first term
     * @param term2 The second term
     * @exception XlsException if an error occurs
     */
    public void setCriteria(String term1, String term2) throws XlsException
    {
        applyCriteria(2, term2 != null?2:0, term1, term2, false);
    }

    /**
     * Set the criteria for AutoFilter.
     * @param operator1 the operator of the first criteria, an index into "&lt;", "=", "&lt;=", "&gt;", "&lt;&gt;", "&gt;=" starting at 1.
     * @param operator2 the operator of the second criteria, in the same form.
     * @param term1 The first term
     * @param term2 The second term
     * @param ignoreCase the flag returned by isWildcardFlag.
     * @exception XlsException if an error occurs
     */
    public void setCriteriaOps(int operator1, int operator2, String term1, String term2,
                               boolean ignoreCase) throws XlsException
    {
        applyCriteria(operator1, operator2, term1, term2, ignoreCase);
    }

    /**
     * q picks ">=" (type 6), otherwise "<=" (type 3). v must parse as a double, or
     * Double.parseDouble throws. prec is kept as is, but only its low nine bits are written.
     */
    public void setNumericCriteria(String v, boolean q, boolean f, int prec)
    {
        evalOnly = false;
        hasCriteria = true;

        if (q)
            criteria1.type = 6;
        else
            criteria1.type = 3;
        criteria1.value1.setNumber(Double.parseDouble(v));
        criteria1.opCode = 4;

        wildcard = q;
        matchAll = f;
        flags = prec;

        criteria1.commit();
        criteria2.commit();
    }

    /**
     * Whole numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". Values outside
     * the int range, such as 1e10, fail the cast check and print as "1.0E10".
     */
    private String valueToString(MatrixCell a)
    {
        if (a == null || a.isEmpty())
            return null;
        if (a.isText())
        {
            TextBuffer n = new TextBuffer();
            a.formatText(n, getCache());
            return (n.toString());
        }
        if (a.isNumber())
        {
            double d = a.getNumber();
            int i = (int)d;

            return (i == d?String.valueOf(i):String.valueOf(d));
        }
        if (a.isBoolean())
            return (String.valueOf(a.isTrue()));
        return (null);
    }

    /**
     * Get the text of the first criteria you specify
     * @return the text of the first criteria
     */
    public String getCriteria1Text()
    {
        return (valueToString(criteria1.value1));
    }

    /**
     * Get the text of the second criteria you specify
     * @return the text of the second criteria
     */
    public String getCriteria2Text()
    {
        return (valueToString(criteria2.value1));
    }

    /**
     * Get the operator of the first criteria.
     * @return the operator of the first criteria.
     */
    public int getOperator1()
    {
        return (criteria1.type);
    }

    /**
     * Get the operator of the second criteria.
     * @return the operator of the second criteria.
     */
    public int getOperator2()
    {
        return (criteria2.type);
    }

    /**
     * Get the flag given as the last argument of setCriteriaOps.
     * @return the flag given as the last argument of setCriteriaOps.
     */
    public boolean isWildcardFlag()
    {
        return (isSkipBlank());
    }

    /**
     * Get the first flag given to setNumericCriteria.
     * @return the first flag given to setNumericCriteria.
     */
    public boolean isIgnoreCaseFlag()
    {
        return (isIgnoreCase());
    }

    /**
     * Get the second flag given to setNumericCriteria.
     * @return the second flag given to setNumericCriteria.
     */
    public boolean isMatchAllFlag()
    {
        return (isMatchAll());
    }

    /**
     * Get the value given as the last argument of setNumericCriteria.
     * @return the value given as the last argument of setNumericCriteria
     */
    public int getMask()
    {
        return (getFlags());
    }

    /**
     * Return if the criteria is empty.
     * @return Return true if no criteria set. Otherwise return false.
     */
    public boolean isEmptyCriteria()
    {
        if (criteria1.opCode == 0 && criteria2.opCode == 0)
            return (true);
        return (false);
    }

    class FilterCriteria extends AbstractArray
    {
        int type;
        int opCode;
        MatrixCell value1 = new MatrixCell();
        MatrixCell value2 = new MatrixCell();
        /**
         * The criteria as the criteria evaluators read it: the operator and the value as text
         * (value2, filled by commit), such as ">5" or "=abc".
         */
        final MatrixCell value = value2;

        public void clear()
        {
            type = opCode = 0;
            value1.clear();
            value2.clear();
        }

        public boolean isEmpty()
        {
            return value1.isEmpty();
        }

        public Copyable2 newInstance(CopyInfo t)
        {
            return ((AutoFilter)copyFor(t)).new FilterCriteria();
        }

        public void copy(Constraint x, CopyInfo t)
        {
            FilterCriteria f = (FilterCriteria)x;

            type = f.type;
            opCode = f.opCode;
            value1.assign(f.value1);
            value2.assign(f.value2);
        }

        /**
         * An empty value picks the opcode from the operator: "=" gives 12, "<>" gives 14, no
         * operator gives 0, any other gives 10. Otherwise numbers give 4, value types 3 and 4 give 8, and the rest give
         * 6.
         */
        protected void computeType()
        {
            if (value1.isEmpty())
            {
                if (type == 2)
                    opCode = 12;
                else if (type == 5)
                    opCode = 14;
                else if (type == 0)
                    opCode = 0;
                else
                    opCode = 10;
                return;
            }

            switch(value1.getType())
            {
            case 1:
                opCode = 4;
                break;
            case 3:
                opCode = 8;
                break;
            case 4:
                opCode = 8;
                break;
            default:
                opCode = 6;
                break;
            }
        }

        protected void commit()
        {
            TextBuffer n = new TextBuffer();
            value1.formatText(n, getCache());

            if (opCode != 0 && type != 0)
            {
                // OP_TEXT is indexed by operator; entry 0 is null, which is why a zero type is
                // skipped.
                n.insert(OP_TEXT[type], 0);
            }
            value2.setText(n);
        }
    }

    /**
     * Indexed by operator number 1 to 6; index 0 has no operator.
     */
    private static final String[] OP_TEXT = new String[] {null, "<", "=", "<=", ">", "<>", ">="};
    private static final short[][] OP_MAP = new short[][] {{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};
    private static final short[] OP_ORDER = new short[] {3, 6, 5, 1, 2, 4};

    public class FilterBinding extends RangeBinding
    {
        public BindingBase resolve(CopyInfo t)
        {
            // A shared copy keeps this binding. Otherwise the copy's filter at the same position
            // in the parent's list supplies it.
            if (t.isShared())
                return this;
            return ((CopyContext)t).getInfo().getFilters().itemAt(parent.indexOf(AutoFilter.this)).binding;
        }

        // keeps detach from releasing the binding once set
        protected void markChanged()
        {
            applying = true;
        }

        /**
         * True only when f includes the value 4. For example, 2 always gives false, while 6 defers
         * to the base class.
         */
        public boolean hasFlag(short f)
        {
            return super.hasFlag(f) && (f&4) != 0;
        }

        FilterBinding(SheetData sh)
        {
            super(sh, 0, 0, 0, 0, cellHelper, 0xfe);
        }
    }

    public static class FilterArray extends NestedArray
    {
        private AutoFilter[] items;

        /**
         * Keeps a typed view of the same array so itemAt needs no cast.
         */
        protected void setElements(Object[] g)
        {
            super.setElements(g);
            items = (AutoFilter[])g;
        }

        protected AutoFilter itemAt(int i)
        {
            return items[i];
        }

        @Override
        public AutoFilter get(int i)
        {
            return (AutoFilter)super.get(i);
        }

        /** Puts the filter in at index, moving those from index on one place on. */
        public void insert(AutoFilter filter, int index)
        {
            insertAt(filter, index);
        }

        public FilterArray()
        {
            super(AutoFilter.class);
        }
    }

}
