package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * A grouping of numbers, or of dates as their serials, into ranges of equal width: an item for the
 * values below the start, one for each range from the start to the end, and one for the values
 * above the end. A fixed bound stays as given; an open one follows the smallest or largest value.
 */
public abstract class AbstractAxis extends FillBase {
    private double startValue;
    private double endValue;
    private double step = 1;
    private boolean startFixed;
    private boolean endFixed;
    private final int level;

    protected AbstractAxis(CacheField start, CacheField end, int level, int recordCount) {
        super(start, end);
        this.level = level;
        resizeValues(recordCount);
    }

    @Override
    public void copyFrom(Constraint other, CopyInfo copyInfo) {
        AbstractAxis from = (AbstractAxis) other;
        startValue = from.startValue;
        endValue = from.endValue;
        step = from.step;
        startFixed = from.startFixed;
        endFixed = from.endFixed;
        super.copyFrom(other, copyInfo);
    }

    public int getLevel() {
        return level;
    }

    public double getStep() {
        return step;
    }

    public void setStepValue(double step) {
        this.step = step;
    }

    public double getStartValue() {
        return startValue;
    }

    public void setStartValue(double start) {
        this.startValue = start;
    }

    public double getEndValue() {
        return endValue;
    }

    public void setEndValue(double end) {
        this.endValue = end;
    }

    public boolean isStartFixed() {
        return startFixed;
    }

    public void setStartFixed(boolean flag) {
        startFixed = flag;
    }

    public boolean isEndFixed() {
        return endFixed;
    }

    public void setEndFixed(boolean flag) {
        endFixed = flag;
    }

    /**
     * The start of the ranges, as a file gives it; the start is then fixed.
     */
    public void setMinimum(double value) {
        setStartValue(value);
        setStartFixed(true);
    }

    public void setMaximum(double value) {
        setEndValue(value);
        setEndFixed(true);
    }

    /**
     * The width of the ranges.
     */
    public void setMajor(double value) {
        setStepValue(value);
    }

    /**
     * The item named like the given one, or null.
     */
    public FormulaValue findItem(FormulaValue named) {
        CacheOwner owner = getStartCell().getSheet().getCacheOwner();
        TextBuffer name = named.evaluate(owner);
        for (int i = 0; i < items.size(); i++) {
            FormulaValue item = items.itemAt(i);
            if (item != null && item.evaluate(owner).compareWith(owner, name, true) == 0)
                return item;
        }
        return null;
    }

    /**
     * The first date of the ranges, as a file gives it.
     */
    public void setStart(int year, int month, int day, int hour, int minute, int second) {
        setMinimum(serialOf(year, month, day, hour, minute, second));
    }

    public void setEnd(int year, int month, int day, int hour, int minute, int second) {
        setMaximum(serialOf(year, month, day, hour, minute, second));
    }

    /**
     * The serial of a date and time, in days since 1899-12-30.
     */
    protected static double serialOf(int year, int month, int day, int hour, int minute, int second) {
        long days = java.time.LocalDate.of(year, month, day).toEpochDay() - java.time.LocalDate.of(1899, 12, 30).toEpochDay();
        return days + (hour * 3600 + minute * 60 + second) / 86400.0;
    }

    /**
     * The first date of the ranges, as the packed key of a DateValue.
     */
    public long getStartKey() {
        return keyOf(getStartValue());
    }

    public long getEndKey() {
        return keyOf(getEndValue());
    }

    private static long keyOf(double serial) {
        java.time.LocalDateTime date = java.time.LocalDateTime.of(1899, 12, 30, 0, 0).plusSeconds(Math.round(serial * 86400.0));
        return DateValue.toKey(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), date.getHour(), date.getMinute(), date.getSecond());
    }

    public int getItemCount() {
        return valueCount();
    }

    /**
     * The text of the item of the range that starts at the value.
     */
    protected abstract TextBuffer rangeText(double from, double to, CacheOwner owner);

    /**
     * The text of the value itself, as the items below the start and above the end name it.
     */
    protected abstract TextBuffer boundText(double value, CacheOwner owner);

    /**
     * The position of the item a value falls in.
     */
    protected int indexOf(double value) {
        if (value < startValue)
            return 0;
        if (value > endValue)
            return valueCount() - 1;
        return 1 + (int) Math.floor((value - startValue) / step);
    }

    @Override
    protected FormulaValue dateAt(MatrixCell cell, CacheOwner extra) {
        return cell.isNumber() ? valueAt(indexOf(cell.getNumber())) : null;
    }

    @Override
    protected void checkFill(boolean isFilling) throws PropertyKeys {
        if ((startFixed && endFixed && startValue > endValue) || step <= 0)
            throw new PropertyKeys(PropertyKeys.INVALID_BOUNDS);
    }

    @Override
    protected void applyFill(boolean isFilling) throws PropertyKeys {
        checkFill(isFilling);
        refresh();
    }

    /**
     * Builds the items from the bounds, after setting the open bounds from the values, and maps
     * every record to its item.
     */
    @Override
    protected void refresh() {
        CacheField start = getStartCell();
        int records = start.getSheet().getRecordCount();
        if (!startFixed || !endFixed) {
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int r = 0; r < records; r++) {
                FormulaValue v = previousValueAt(r);
                if (v != null && (v.isNumber() || v.isDate())) {
                    min = Math.min(min, v.getDouble());
                    max = Math.max(max, v.getDouble());
                }
            }
            if (min <= max) {
                if (!startFixed)
                    startValue = Math.floor(min);
                if (!endFixed)
                    endValue = max;
            }
        }
        if (startValue > endValue || step <= 0)
            return;
        CacheOwner owner = start.getSheet().getCacheOwner();
        beginFill();
        addItem(new ReferenceValue(boundText(startValue, owner)));
        for (double from = startValue; from <= endValue; from += step)
            addItem(new ReferenceValue(rangeText(from, Math.min(from + step, endValue + step) - stepUnit(), owner)));
        addItem(new ReferenceValue(boundText(endValue, owner)));
        items.reindex(0);
        resizeValues(records);
        for (int r = 0; r < records; r++) {
            FormulaValue v = previousValueAt(r);
            setValueAt(r, v != null && (v.isNumber() || v.isDate()) ? valueAt(indexOf(v.getDouble())) : null);
        }
    }

    /**
     * The smallest step between two values of the axis, which separates the end of a range from
     * the start of the next.
     */
    protected double stepUnit() {
        return step == Math.rint(step) ? 1 : 0;
    }

    @Override
    protected void rollback() {
        items.clear();
        resizeValues(0);
    }
}
