package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaOperand;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.Instance;
import com.selnotia.pivot.PivotException;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.PivotPane;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.util.TextBuffer;

import java.util.HashMap;

/**
 * The data items of a pivot table and their totals. Records are added for a line of each axis;
 * each record counts in that line, in the subtotal and grand total lines made for it, and in the
 * matching lines of the other axis. Totals are kept by line number, so lines that differ only in
 * their data item share their totals.
 */
public class ItemSet extends com.selnotia.pivot.PivotBlock {
    private final SheetImpl owner;
    private final HashMap<Long, Totals> totals = new HashMap<Long, Totals>();
    private final java.util.ArrayList<PivotGroup> calculated = new java.util.ArrayList<PivotGroup>();
    private PivotArea singleArea;
    private Entry entry;

    /**
     * The running totals of one cell of the data area: enough to give every summary function.
     */
    public static class Totals {
        int count;
        int numbers;
        double sum;
        double sumOfSquares;
        double product = 1;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double calculated = Double.NaN;

        public void add(FormulaValue value) {
            if (value == null || value.isMissing())
                return;
            this.count++;
            if (value.isNumber() || value.isDate()) {
                double d = value.getDouble();
                this.numbers++;
                this.sum += d;
                this.sumOfSquares += d * d;
                this.product *= d;
                if (d < this.min)
                    this.min = d;
                if (d > this.max)
                    this.max = d;
            }
        }

        /**
         * The sums of the fields a calculated field's formula names, by its parts: its total is
         * the formula over them (not a sum of the values it has for each record).
         */
        double[] parts;
        com.selnotia.pivot.FormulaCells.Entry formula;

        void addParts(com.selnotia.pivot.FormulaCells.Entry entry, int record) {
            if (this.parts == null) {
                this.parts = new double[entry.partCount()];
                this.formula = entry;
            }
            this.count++;
            for (int j = 0; j < this.parts.length; j++) {
                com.selnotia.pivot.FormulaPart part = entry.getPart(j);
                FormulaValue v = part.isConstant() ? null : part.getField().getPendingValue(record);
                if (v != null && (v.isNumber() || v.isDate()))
                    this.parts[j] += v.getDouble();
            }
        }

        private double formulaValue() {
            return this.formula.getFormula().evaluate(new com.selnotia.pivot.FormulaCells.Values() {
                public double valueOf(com.selnotia.pivot.FormulaPart part) {
                    if (part.isConstant())
                        return part.getConstant();
                    for (int j = 0; j < parts.length; j++)
                        if (formula.getPart(j) == part)
                            return parts[j];
                    return 0;
                }
            });
        }

        void add(Totals other) {
            this.count += other.count;
            this.numbers += other.numbers;
            this.sum += other.sum;
            this.sumOfSquares += other.sumOfSquares;
            this.product *= other.product;
            this.min = Math.min(this.min, other.min);
            this.max = Math.max(this.max, other.max);
        }

        public boolean isEmpty() {
            return this.count == 0 && Double.isNaN(this.calculated);
        }

        /**
         * The total by a summary function: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6
         * count of numbers, 7 stdDev, 8 stdDevP, 9 var, 10 varP. NaN where the function has no
         * value, as an average of no numbers.
         */
        public double value(int function) {
            if (!Double.isNaN(this.calculated))
                return this.calculated;
            if (this.formula != null)
                return formulaValue();
            switch (function) {
                case 0:
                    return this.sum;
                case 1:
                    return this.count;
                case 2:
                    return this.numbers == 0 ? Double.NaN : this.sum / this.numbers;
                case 3:
                    return this.numbers == 0 ? 0 : this.max;
                case 4:
                    return this.numbers == 0 ? 0 : this.min;
                case 5:
                    return this.numbers == 0 ? 0 : this.product;
                case 6:
                    return this.numbers;
                case 7:
                    return this.numbers < 2 ? Double.NaN : Math.sqrt(variance(this.numbers - 1));
                case 8:
                    return this.numbers < 1 ? Double.NaN : Math.sqrt(variance(this.numbers));
                case 9:
                    return this.numbers < 2 ? Double.NaN : variance(this.numbers - 1);
                case 10:
                    return this.numbers < 1 ? Double.NaN : variance(this.numbers);
                default:
                    return this.sum;
            }
        }

        private double variance(int divisor) {
            double mean = this.sum / this.numbers;
            double v = (this.sumOfSquares - this.numbers * mean * mean) / divisor;
            return v < 0 ? 0 : v;
        }
    }

    /**
     * The data slot: the place of the data items in the row or the column area.
     */
    public static class Entry extends AbstractDrawingObject {
        private final ItemSet set;

        public Entry(ItemSet set) {
            super(set.owner);
            this.set = set;
        }

        public int count() {
            return this.set.size();
        }

        public ChartSeriesValue itemAt(int index) {
            return this.set.getDataItem(index);
        }

        /**
         * The caption of the data slot, the table's data caption.
         */
        @Override
        public TextBuffer getProperties() {
            return new TextBuffer(getOwner().getDataCaption());
        }

        /**
         * The slot's position in its area.
         */
        @Override
        public int getLegacyNewIndex() {
            PivotPane area = getParent();
            return area != null ? area.indexOf(this) : -1;
        }

        @Override
        public boolean isDataSlot() {
            return true;
        }

        @Override
        public void refresh() {
            getOwner().invalidate();
        }

        @Override
        protected void prepare() {
        }

        @Override
        protected void finish() {
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected void bind(SheetImpl owner) {
        }

        @Override
        protected boolean canMove() {
            return true;
        }

        @Override
        protected boolean canResize() {
            return false;
        }

        @Override
        protected boolean canRotate() {
            return false;
        }

        @Override
        protected boolean canDelete() {
            return false;
        }

        @Override
        protected int findState(FormulaOperand state) {
            return state instanceof ChartSeriesValue ? this.set.indexOf((ChartSeriesValue) state) : -1;
        }
    }

    public ItemSet(SheetImpl owner) {
        super(owner, 0x40000044);
        this.owner = owner;
    }

    @Override
    protected Instance newInstance(CopyContext context) {
        return new ItemSet((SheetImpl) this.owner.copyOf(context));
    }

    public short getKind() {
        return 4;
    }

    /**
     * A field dropped on the data area adds a data item that summarises it; a data item keeps
     * its place among the others.
     */
    @Override
    public void insert(PivotPane block, AbstractDrawingObject comp, int pos, boolean notify) throws BookException {
        if (comp instanceof FormulaTokenList)
            comp = new ChartSeriesValue((FormulaTokenList) comp);
        super.insert(block, comp, pos, notify);
        comp.setParent(this);
        renumber();
        this.owner.invalidate();
    }

    @Override
    public void add(AbstractDrawingObject comp) throws BookException {
        insert(null, comp, -1, true);
    }

    @Override
    public void remove(AbstractDrawingObject comp, boolean notify) throws BookException {
        super.remove(comp, notify);
        renumber();
        this.owner.invalidate();
    }

    /**
     * Adds a data item for the field with the settings of another data item, as a copied table
     * does.
     */
    public void addDataField(FormulaTokenList field, ChartSeriesValue model) {
        ChartSeriesValue item = new ChartSeriesValue(field);
        item.copySettings(model);
        try {
            super.insert(null, item, -1, false);
            item.setParent(this);
        } catch (BookException e) {
            return;
        }
        renumber();
    }

    /**
     * Adds a data item totalling the field with the default settings (the sum of its values), as a
     * file lists it, and returns it to take the file's settings.
     */
    public ChartSeriesValue create(FormulaTokenList field) {
        ChartSeriesValue item = new ChartSeriesValue(field);
        try {
            super.insert(null, item, -1, false);
            item.setParent(this);
        } catch (BookException e) {
            return item;
        }
        renumber();
        return item;
    }

    /**
     * The data item whose totals show at a cell of the data area.
     */
    public AbstractDrawingObject locate(int row, int col) {
        if (row < this.owner.getDataRow() || col < this.owner.getDataColumn() || size() == 0)
            return null;
        PivotArea rows = this.owner.getRowArea();
        PivotArea cols = this.owner.getColumnArea();
        int r = row - this.owner.getDataRow();
        int c = col - this.owner.getDataColumn();
        PivotGroup rowGroup = r < rows.groupCount() ? rows.getGroup(r) : null;
        PivotGroup colGroup = c < cols.groupCount() ? cols.getGroup(c) : null;
        if (rowGroup != null && rowGroup.hasDataSlot())
            return getDataItem(rowGroup.getDataIndex());
        if (colGroup != null && colGroup.hasDataSlot())
            return getDataItem(colGroup.getDataIndex());
        return getDataItem(0);
    }

    /**
     * Writes the totals into the data area.
     */
    public void rebuild() {
        this.owner.renderData();
    }

    /**
     * The totals cannot be edited.
     */
    protected boolean checkRegion(int row1, int col1, int row2, int col2) throws PivotException {
        if (row1 >= this.owner.getDataRow() && col1 >= this.owner.getDataColumn() && this.owner.getLocation().contains(row2, col2))
            throw new PivotException(PivotException.CANNOT_EDIT);
        return false;
    }

    protected boolean acceptCell(int row, int col, CellRefResult result) throws BookException {
        return false;
    }

    /**
     * The data slot, made on first use.
     */
    public Entry getEntry() {
        if (this.entry == null)
            this.entry = new Entry(this);
        return this.entry;
    }

    public ChartSeriesValue getDataItem(int index) {
        return (ChartSeriesValue) componentAt(index);
    }

    private void renumber() {
        for (int i = 0; i < size(); i++)
            getDataItem(i).setLegacyNewIndex(i);
    }

    /**
     * The index of the data item with the given caption, or -1.
     */
    public int find(ArrayFormula caption) {
        for (int i = 0; i < size(); i++) {
            TextBuffer text = getDataItem(i).getProperties();
            if (text != null && text.compareWith(this.owner.getCacheOwner(), caption, true) == 0)
                return i;
        }
        return -1;
    }

    /**
     * Moves the data item at from to position to.
     */
    public void move(int from, int to) throws BookException {
        insert(this, getDataItem(from), to <= from ? to : to + 1, true);
    }

    /**
     * The data item whose caption cell is at the given cell, when the data items stand in the
     * column area without field headers.
     */
    public AbstractDrawingObject dataSlotAtCell(int row, int col) {
        PivotArea area = this.owner.getColumnArea();
        int first = this.owner.getDataColumn();
        int index = col - first;
        if (row < this.owner.getLocation().getRow1() || row >= this.owner.getDataRow() || index < 0 || index >= area.groupCount())
            return null;
        PivotGroup group = area.getGroup(index);
        return group.isBlankLine() ? null : getDataItem(group.getDataIndex());
    }

    // ---- totals

    /**
     * Starts totalling the lines of one area alone, as a data sort needs them.
     */
    public void beginArea(PivotArea area) {
        this.singleArea = area;
        this.totals.clear();
    }

    public void endArea(PivotArea area) {
        if (this.singleArea == area)
            this.singleArea = null;
    }

    /**
     * Forgets the totals of a build.
     */
    public void finishBuild() {
        this.singleArea = null;
        this.totals.clear();
        this.calculated.clear();
    }

    public void clear() {
        finishBuild();
    }

    private static long keyOf(int first, int second, int data) {
        return (((long) (first + 1)) << 40) ^ (((long) (second + 1)) << 16) ^ (data + 1);
    }

    /**
     * The totals of the cell at a line of the row area, a line of the column area and a data
     * item; null when no record reached it.
     */
    public Totals getTotals(int first, int second, int data) {
        return this.totals.get(keyOf(first, second, data));
    }

    private Totals totalsFor(int first, int second, int data) {
        long key = keyOf(first, second, data);
        Totals t = this.totals.get(key);
        if (t == null) {
            t = new Totals();
            this.totals.put(key, t);
        }
        return t;
    }

    /**
     * Counts a record in a line of each axis, null for an axis without lines, and in the
     * subtotals and grand totals made for them.
     */
    public void addRecord(PivotGroup first, PivotGroup second, int record) {
        int dataCount = size();
        if (dataCount == 0)
            return;
        java.util.ArrayList<PivotGroup> firsts = linesOf(first);
        java.util.ArrayList<PivotGroup> seconds = linesOf(second);
        SheetImpl sheet = this.owner;
        // A line holding the data slot is the line of the first data item (collectGroups gives
        // that one); the lines of the others share its number, so the record counts for them all.
        for (int d = 0; d < dataCount; d++) {
            ChartSeriesValue item = getDataItem(d);
            CacheField field = item.getOwnerTable().getBifStorage();
            FormulaValue value = field.getPendingValue(record);
            com.selnotia.pivot.FormulaCells.Entry formula = field instanceof com.selnotia.chart.ref.CalculatedField
                    ? ((com.selnotia.chart.ref.CalculatedField) field).getFormula() : null;
            for (int i = 0; i < firsts.size(); i++) {
                int a = firsts.get(i) == null ? -1 : firsts.get(i).getNumber();
                for (int j = 0; j < seconds.size(); j++) {
                    int b = seconds.get(j) == null ? -1 : seconds.get(j).getNumber();
                    if (formula != null && formula.getFormula() != null)
                        totalsFor(a, b, d).addParts(formula, record);
                    else
                        totalsFor(a, b, d).add(value);
                }
            }
        }
    }

    /**
     * The line and the total lines made for it that carry a number.
     */
    private static java.util.ArrayList<PivotGroup> linesOf(PivotGroup group) {
        java.util.ArrayList<PivotGroup> lines = new java.util.ArrayList<PivotGroup>();
        if (group == null) {
            lines.add(null);
            return lines;
        }
        lines.add(group);
        for (int i = 0; i < group.getChildCount(); i++) {
            PivotGroup child = group.getChild(i);
            if (!child.isBlankLine() && !child.isOutlineHeader() && child.getNumber() >= 0 && !lines.contains(child))
                lines.add(child);
        }
        return lines;
    }

    /**
     * The total of a line of the area being sorted for the data item that summarises the given
     * cache field with the given function. Lines without records sort last.
     */
    public double aggregate(int first, int second, int cacheField, int function, boolean descending) {
        for (int d = 0; d < size(); d++) {
            ChartSeriesValue item = getDataItem(d);
            if (item.getFunctionCode() != function || item.getOwnerTable().getBifStorage().getLegacyNewIndex() != cacheField)
                continue;
            Totals t = getTotals(first, this.singleArea != null ? -1 : second, d);
            if (t != null && !t.isEmpty()) {
                double v = t.value(function);
                if (!Double.isNaN(v))
                    return v;
            }
        }
        return descending ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }

    // ---- calculated items

    /**
     * Notes a line of an area that holds calculated items for a data item; its total is worked
     * out from the totals of the items its formula names once all records are in.
     */
    public void addCalculatedItem(PivotArea area, PivotGroup group, ChartSeriesValue item) {
        if (!this.calculated.contains(group))
            this.calculated.add(group);
    }

    public void addCalculatedGroup(PivotGroup group) {
        if (!this.calculated.contains(group))
            this.calculated.add(group);
    }

    public boolean needsCompute() {
        return !this.calculated.isEmpty();
    }

    /**
     * Works out the totals of the line at index of an area when it holds calculated items: each
     * calculated item's formula is evaluated over the totals of the items of its field that share
     * the line's other items.
     */
    public void computeGroup(int index, PivotArea area, int axis) {
        PivotGroup group = area.getGroup(index);
        if (!this.calculated.contains(group))
            return;
        for (int p = 0; p < group.getDepth(); p++) {
            FormulaOperand node = group.getNode(p);
            if (!(node instanceof PivotItem) || !((PivotItem) node).isFormula())
                continue;
            PivotItem item = (PivotItem) node;
            FormulaTokenList field = item.getOwner();
            // one total at each line of the other axis (the totals are kept by both lines)
            PivotArea other = axis == 1 ? this.owner.getColumnArea() : this.owner.getRowArea();
            for (int o = 0; o < Math.max(other.groupCount(), 1); o++) {
                int across = other.groupCount() > 0 ? other.getGroup(o).getNumber() : -1;
                for (int d = 0; d < size(); d++) {
                    double value = field.getBifStorage().evaluateItem(item.getFormulaValue(), new CalculatedValues(area, group, p, d, across, axis));
                    (axis == 1 ? totalsFor(group.getNumber(), across, d) : totalsFor(across, group.getNumber(), d)).calculated = value;
                }
            }
        }
    }

    /**
     * The totals a calculated item's formula reads: the total of another item of the same field in
     * place of the calculated one, the rest of the line kept.
     */
    public class CalculatedValues implements CacheField.ItemValues {
        private final PivotArea area;
        private final PivotGroup group;
        private final int slot;
        private final int data;
        /** The line of the other axis, and the axis of the area (1 rows, 2 columns). */
        private final int across, axis;

        CalculatedValues(PivotArea area, PivotGroup group, int slot, int data, int across, int axis) {
            this.area = area;
            this.group = group;
            this.slot = slot;
            this.data = data;
            this.across = across;
            this.axis = axis;
        }

        public double valueOf(FormulaValue value) {
            for (int i = 0; i < this.area.groupCount(); i++) {
                PivotGroup other = this.area.getGroup(i);
                if (other.getKind() != this.group.getKind() || other.getDepth() != this.group.getDepth())
                    continue;
                FormulaOperand node = other.getNode(this.slot);
                if (!(node instanceof PivotItem) || ((PivotItem) node).getFormulaValue() != value)
                    continue;
                boolean same = true;
                for (int p = 0; p < this.group.getDepth() && same; p++)
                    if (p != this.slot && other.getNode(p) != this.group.getNode(p))
                        same = false;
                if (!same)
                    continue;
                Totals t = this.axis == 1 ? getTotals(other.getNumber(), this.across, this.data)
                        : getTotals(this.across, other.getNumber(), this.data);
                return t == null ? 0 : t.value(getDataItem(this.data).getFunctionCode());
            }
            return 0;
        }
    }

    // ---- the data items as a list of series, as the rules of format selections read them

    public int getCount() {
        return size();
    }

    public ChartSeriesValue getValueAt(int index) {
        return getDataItem(index);
    }
}
