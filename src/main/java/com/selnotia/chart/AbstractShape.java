/*
 * Base for chart shapes that keep a grid of cells, a NestedArray of rows whose entries are
 * MatrixCell values, along with five state fields, and that reach the book, sheet, layout and
 * options through their Drawing. Typed getters and setters for values a shape lacks reject the
 * call through the throwInvalidObjectType helpers, so each subclass overrides only the accessors
 * it supports. Setters compare before assigning and only on a real change notify the drawing's
 * listeners or pass a flag to its setDirty. copy takes the state fields first, then the inherited
 * array state, then maps the drawing reference through the CopyInfo.
 */
package com.selnotia.chart;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DoubleList;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;
import com.selnotia.util.XlsException;

public abstract class AbstractShape extends AbstractArray {
    /**
     * Read by isVisible and written together with angle by setAngle and setAngleRaw.
     */
    public boolean locked;
    public double angle;
    /**
     * Returned by isLocked and changed through setActive or setLocked.
     */
    public boolean active;
    public boolean dirty;
    public boolean hidden;
    /**
     * Rows of handles: the first index picks a row and the second a column, so getHandleCount is
     * the number of rows and getRowCount is the length of row 0.
     */
    private NestedArray handles = new NestedArray(NestedArray.class);
    /**
     * Most accessors below dereference this with no null check, so it must be set before they run.
     */
    Drawing drawing;

    AbstractShape(final Drawing drawing) {
        this.drawing = drawing;
    }

    protected AbstractShape(final AbstractShape shape, final CopyInfo copyInfo) {
        super(shape, copyInfo);
    }

    @Override
    public Copyable2 newInstance(final CopyInfo copyInfo) {
        // Always throws, so any concrete shape that is copied must supply its own newInstance.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final Constraint constraint, final CopyInfo copyInfo) {
        // The constraint must be an AbstractShape, or the cast throws ClassCastException.
        final AbstractShape abstractShape = (AbstractShape)constraint;
        this.active = abstractShape.active;
        this.dirty = abstractShape.dirty;
        this.hidden = abstractShape.hidden;
        this.angle = abstractShape.angle;
        this.locked = abstractShape.locked;
        super.copy(constraint, copyInfo);
        // Runs after super.copy, and the reference is mapped through copyInfo rather than assigned
        // directly.
        this.drawing = (Drawing)Util.copyReference((Copyable)abstractShape.drawing, copyInfo);
    }

    abstract void reset();

    public abstract short getStyle();

    public boolean isDrawn() {
        return this.drawing.isDrawn();
    }

    public short getLevel() {
        return this.drawing.getLevel();
    }

    public int getBase() {
        return 0;
    }

    public double getAngle() {
        return this.angle;
    }

    public NestedArray getHandles() {
        return this.handles;
    }

    public NestedArray getHandleRow(final int index) {
        return (NestedArray)this.handles.getOrNull(index);
    }

    /**
     * When the book does not support multiple handles, the count is capped at one; for example,
     * three rows and supportsMultiple false give 1.
     */
    public int getVisibleCount() {
        int handleCount = this.getHandleCount();
        if (handleCount > 1 && !this.getBook().supportsMultiple()) {
            handleCount = 1;
        }
        return handleCount;
    }

    public NestedArray getFirstHandles() {
        return this.getHandleRow(0);
    }

    public MatrixCell getMatrixCell(final int row, final int column) {
        final NestedArray handleRow = this.getHandleRow(row);
        // An absent row yields null instead of a failed lookup.
        return (handleRow != null) ? ((MatrixCell)handleRow.getOrNull(column)) : null;
    }

    public int getRowSize() {
        return this.getRowCount();
    }

    public boolean isVisible() {
        return this.locked;
    }

    public boolean isLocked() {
        return this.active;
    }

    public abstract boolean isMovable();

    public boolean hasMany() {
        return this.getVisibleCount() > 1;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Listeners are notified only when the value actually changes, so repeating the same value
     * causes no event.
     */
    public void setActive(final boolean active) {
        if (this.active != active) {
            this.active = active;
            this.notifyChange(true);
        }
    }

    /**
     * isValid accepts every value here, but subclasses can narrow it. Changing angle or locked
     * passes false to the drawing's setDirty, and an unchanged pair does nothing.
     */
    public void setAngle(final double angle, final boolean locked) throws XlsException {
        if (!this.isValid(angle)) {
            this.throwBadArgument();
        }
        if (this.angle != angle || this.locked != locked) {
            this.angle = angle;
            this.locked = locked;
            this.markDirty(false);
        }
    }

    public void setHidden(final boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            // The layout is invalidated before listeners are notified, so a listener that queries
            // it sees the new hidden state.
            this.getLayout().invalidate();
            this.notifyChange(true);
        }
    }

    public abstract boolean isEnabled();

    @Override
    public String toString() {
        return super.toString();
    }

    boolean isSelectable(final int index) {
        return true;
    }

    public abstract boolean isClosed();

    void resizeHandles(final int count) {
        setArrayOfArrays(this.handles, MatrixCell.class, count);
    }

    public abstract void setCount(final int count);

    boolean isBlank() {
        return this.getBook().isEmpty();
    }

    /**
     * With no handle at (row, column), the writer stays null and formatValue still receives the
     * null cell. Otherwise the writer is the row-0 cell at the column equal to row 0's length when
     * options.useCellFormat is set, or the options' default format.
     */
    LocaleInfo computeHitWithHost(final int row, final int column, final LocaleInfo localeInfo) {
        final MatrixCell matrixCell = this.findHandle(row, column);
        FormatWriter formatWriter = null;
        if (matrixCell != null) {
            final Options options = this.drawing.options;
            final int rowSize = this.getRowSize();
            formatWriter = (options.useCellFormat ? this.getCell(rowSize) : options.defaultFormat);
        }
        return this.getBook().formatValue(matrixCell, formatWriter, localeInfo);
    }

    public abstract int getCount();

    public abstract int getSize(final boolean flag);

    public abstract int getOffset(final int index, final boolean flag);

    public abstract int getType();

    public abstract LocaleInfo hitTest(final int row, final int column, final LocaleInfo localeInfo);

    public abstract int getValueAt(final int index);

    public double getScale() {
        return 0.0;
    }

    public abstract void refresh();

    public abstract void commit2();

    /**
     * Unlike setAngle, this skips validation and dirty marking and always clears locked.
     */
    public void setAngleRaw(final double angle) {
        this.locked = false;
        this.angle = angle;
    }

    public DoubleList getValues() {
        return null;
    }

    public int getExtraCount() {
        return 0;
    }

    /**
     * Each of these typed getters rejects the call for shapes without that value; the double and
     * short variants reuse the int helper's result.
     */
    public short getShort1() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public int getInt1() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public double getDouble1() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public int getInt2() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public short getShort2() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public double getDouble2() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public double getDouble3() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public double getDouble4() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public int getInt3() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public short getShort3() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public int getInt4() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public boolean getBoolean1() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean getBoolean2() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean getBoolean3() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean getBoolean4() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean getBoolean5() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean isFlagged() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public boolean getBoolean6() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public double getScale(final double value, final boolean flag) {
        return 0.0;
    }

    /**
     * Each of these typed setters rejects the call unless a subclass that has the value overrides
     * it.
     */
    public void setBoolean1(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean2(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean3(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean4(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean5(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setShortInt1(final short value, final int index) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setShortInt2(final short value, final int index) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setShortInt3(final short value, final int index) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean6(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setInt1(final int value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setIntBoolean(final int value, final boolean flag) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setBoolean7(final boolean value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setDouble1(final double value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setDoubles(final double first, final double second) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setDouble2(final double value) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setInt2(final int value) throws XlsException {
        this.throwInvalidObjectType();
    }

    /**
     * The array grows by one, and the new last cell takes the value; for example, size 2 becomes 3
     * and cell 2 is set. This relies on resizeCells filling that slot.
     */
    void appendValue(final NestedArray array, final double value) {
        final int size = array.size();
        this.resizeCells(array, size + 1);
        ((MatrixCell)array.getOrNull(size)).setValue(value);
    }

    /**
     * Every null slot from the old size up to length minus one gets a new MatrixCell, and existing
     * cells are kept. When the size already equals length, nothing happens.
     */
    void resizeCells(final NestedArray array, final int length) {
        int index = array.size();
        if (index != length) {
            array.ensureCapacity(length, false);
            while (index < length) {
                if (array.getOrNull(index) == null) {
                    array.setRaw(index, new MatrixCell());
                }
                ++index;
            }
        }
    }

    /**
     * getHandle requires the row to exist, and no writer is passed to formatValue.
     */
    LocaleInfo computeHit(final int row, final int column, final LocaleInfo localeInfo) {
        return this.getBook().formatValue(this.getHandle(row, column), null, localeInfo);
    }

    boolean isValid(final double value) {
        return true;
    }

    double getFactor(final int index) {
        // Gives a one-based factor; for example, index 0 gives 1.0.
        return index + 1;
    }

    int getIndex(final int index) {
        return index;
    }

    int getHostCount() {
        return this.drawing.getHostCount();
    }

    int getHandleCount() {
        return this.handles.size();
    }

    MatrixCell getHandle(final int row, final int column) {
        // Precondition: the row must exist, because its result is used without a null check.
        return (MatrixCell)this.getHandleRow(row).getOrNull(column);
    }

    int getRowCount() {
        // Returns 0 when there are no rows; otherwise it returns the length of row 0.
        return (this.getHandleCount() <= 0) ? 0 : this.getFirstHandles().size();
    }

    final BookState getBook() {
        return this.drawing.getBook();
    }

    short getNumberFormat() {
        return this.getBook().getDefaultFormat();
    }

    final SheetView getSheet() {
        return this.drawing.getSheet();
    }

    CacheOwner getFormat() {
        return this.getBook().getOwner();
    }

    FormatWriter getCell(final int column) {
        // Null-safe in both the row and the cell lookup.
        final MatrixCell matrixCell = this.getMatrixCell(0, column);
        return (matrixCell == null) ? null : matrixCell.getWriter();
    }

    FormatWriter getSecondCell(final int column) {
        // Goes through getHandle, so row 0 must exist.
        final MatrixCell handle = this.getHandle(0, column);
        return (handle == null) ? null : handle.getWriter();
    }

    double getMinValue() {
        return Double.MAX_VALUE;
    }

    double getMaxValue() {
        return Double.MAX_VALUE;
    }

    final ShapeContext getHost() {
        return this.drawing.context;
    }

    final Layout getLayout() {
        return this.getHost().getLayout();
    }

    MatrixCell findHandle(final int row, final int column) {
        return this.getMatrixCell(row, column);
    }

    MatrixCell getLast() {
        // Looks in row 0 at the column equal to the row count minus one; for example, three rows
        // give column 2.
        return this.findHandle(0, this.getHandleCount() - 1);
    }

    void updateFlags() {
        // Resets the five state fields from the overridable defaults without notifying listeners
        // or marking the drawing dirty. Subclasses change the starting state by overriding the
        // isDefault methods and getDefault.
        this.active = this.isDefaultLocked();
        this.dirty = this.isDefaultHidden();
        this.hidden = this.isDefaultActive();
        this.angle = this.getDefault();
        this.locked = this.isDefaultVisible();
    }

    public void copyState(final AbstractShape abstractShape) {
        // Only the five state fields are taken; the handles and drawing stay as they are, and no
        // listener is notified.
        this.active = abstractShape.active;
        this.dirty = abstractShape.dirty;
        this.hidden = abstractShape.hidden;
        this.angle = abstractShape.angle;
        this.locked = abstractShape.locked;
    }

    public int getDefault() {
        return 0;
    }

    boolean isDefaultVisible() {
        return true;
    }

    boolean isDefaultLocked() {
        return false;
    }

    boolean isDefaultHidden() {
        return false;
    }

    boolean isDefaultActive() {
        return this.drawing.isDefaultActive();
    }

    void markDirty(final boolean dirty) {
        this.drawing.setDirty(dirty);
    }

    void notifyChange(final boolean changed) {
        this.drawing.notifyListeners(changed);
    }

    // The accessors the facade (SheetFacade) names. Like the typed ones above, a shape that has
    // no such value rejects the call; locked and rotation are the state every shape keeps.

    public void setLocked(final boolean locked) {
        // Delegates to setActive, so listeners hear about the change only when it differs.
        this.setActive(locked);
    }

    public double getRotation() {
        return this.getAngle();
    }

    public void setHAlign(final short hAlign, final int hRadius) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setAlignment(final short hAlign, final int hRadius) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setTextPosition(final short textX, final int textY) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean hasShadow() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setShadow(final boolean shadow) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isRounded() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setRounded(final boolean rounded) throws XlsException {
        this.throwInvalidObjectType();
    }

    public double getMinimum() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public void setMinimum(final double minimum) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setRange(final double start, final double end) throws XlsException {
        this.throwInvalidObjectType();
    }

    public double getPart() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public void setPart(final double part) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setPointRadius(final double radius, final boolean vertical) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isXAxisBetweenCategories() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setXAxisBetweenCategories(final boolean between) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isSelfIntersectCategories() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setSelfIntersectCategories(final boolean intersect) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isLabelsOnHighLow() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setLabelsOnHighLow(final boolean onHighLow) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isMarkLow() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setMarkLow(final boolean markLow) throws XlsException {
        this.throwInvalidObjectType();
    }

    public void setMarkHigh(final boolean markHigh) throws XlsException {
        this.throwInvalidObjectType();
    }

    public boolean isSelectedMode() throws XlsException {
        return this.throwInvalidObjectTypeBool();
    }

    public void setSelectedMode(final boolean selectedMode) throws XlsException {
        this.throwInvalidObjectType();
    }

    public int getHighlightIndex() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public void setHighlightIndex(final int index) throws XlsException {
        this.throwInvalidObjectType();
    }

    public int getEdgeIndex() throws XlsException {
        return this.throwInvalidObjectTypeInt();
    }

    public void setEdgeIndex(final int index) throws XlsException {
        this.throwInvalidObjectType();
    }
}
