/*
 * Builds the tick positions for a chart axis whose values are spreadsheet date serials. Each
 * change goes through invalidate to rebuild. There, recalc derives the automatic range and units
 * from the numeric source cells. updateFormat then picks a label format from the minor unit. Next
 * a calendar walk from minValue to maxValue by the minor step fills minorTicks, and updateTicks
 * fills majorTicks either by its own walk or by sampling minor slots. Unit codes 0 to 7 mean
 * second, minute, hour, day, week, month, quarter and year, as advance shows. The single date and
 * cursor objects are scratch state shared by the helpers, so their fields only mean something
 * right after the call that filled them.
 */
package com.selnotia.chart;

import com.selnotia.math.DoubleCodec;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;
import com.selnotia.util.XlsException;

public class DateAxis extends AxisScale {
    /**
     * Each auto flag marks a setting that recalc recomputes on every rebuild; a false flag keeps
     * the stored value fixed.
     */
    public boolean minAuto;
    public boolean maxAuto;
    public boolean minorUnitAuto;
    public boolean majorUnitAuto;
    public boolean baseUnitAuto;
    /**
     * Axis bounds as date serials; after recalc they are rounded to the minor unit, shifted off
     * weekends if enabled, and may be padded.
     */
    public double minValue;
    public double maxValue;
    /**
     * Each unit code pairs with the count below it, so minorUnit 5 with minorCount 3 is a step of
     * three months.
     */
    public short minorUnit;
    public short majorUnit;
    public short baseUnit;
    public int minorCount;
    public int majorCount;
    public int baseCount;
    
    /**
     * When set, day steps and rounded bounds move off weekday codes 1 and 7; it is only consulted
     * while the minor unit is day.
     */
    private boolean weekdayAdjust;
    /**
     * Scratch holder reused by loadValue, startCursor and nextCursor; each of them overwrites
     * value.
     */
    private Cursor cursor = new Cursor();
    private NestedArray minorTicks = new NestedArray(MatrixCell.class);
    private NestedArray majorTicks = new NestedArray(MatrixCell.class);
    /**
     * Scratch calendar fields shared by advance, roundToUnit, adjustWeekday and recalc; do not
     * keep a result here across one of those calls.
     */
    private ExcelDate date = new ExcelDate();
    private FormatWriter formatWriter = new FormatWriter(0, false);
    
    DateAxis(Drawing d) {
        super(d);
    }
    protected DateAxis(DateAxis src, CopyInfo i) {
        super(src, i);
    }
    
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new DateAxis(this, copyInfo);
    }
    
    /**
     * Copies every scalar setting, including the private weekday flag, and then delegates to the
     * base class; this method does not copy the tick lists or the scratch objects.
     */
    public void copy(Constraint c, CopyInfo i) {
        DateAxis src = (DateAxis)c;
        minValue = src.minValue;
        maxValue = src.maxValue;
        minorUnit = src.minorUnit;
        majorUnit = src.majorUnit;
        baseUnit = src.baseUnit;
        minorCount = src.minorCount;
        majorCount = src.majorCount;
        baseCount = src.baseCount;
        minorUnitAuto = src.minorUnitAuto;
        minAuto = src.minAuto;
        maxAuto = src.maxAuto;
        majorUnitAuto = src.majorUnitAuto;
        baseUnitAuto = src.baseUnitAuto;
        weekdayAdjust = src.weekdayAdjust;
        super.copy(c, i);
    }
    
    public boolean isReversed() {
        return false;
    }
    public short getMinorUnit() throws XlsException {
        return minorUnit;
    }
    public int getTickOffset() {
        return 0;
    }
    public double getUpper() {
        if (upperFixed)
            return maxValue;
        else if (lowerFixed) 
            return minValue;
        else
            return rawValue;
    }
    public double getLower() {
        if (upperFixed)
            return getScaledMax();
        else if (lowerFixed)
            return 0;
        else 
            return indexOf(rawValue);
    }
    /**
     * Counts major ticks when any exist, otherwise minor ticks.
     */
    public int getTickCount() {
    	return hasMajor() ? majorTickCount() : getMinorTickCount(); 
    }
    
    /**
     * Maps a major tick index to the minor slot holding its value via indexOf; a missing major
     * cell yields the minor tick count, one past the last slot. Without major ticks the index is
     * already a minor index.
     */
    public int toTickIndex(int index) {
        if (hasMajor()) {
        	MatrixCell cell = majorCell(index);
        	if (cell == null) {
        		return getMinorTickCount();
        	} else {
        		return indexOf(cell.getNumber());
        	}
        }
        
        return index;
    }
    public int getStep() {
        return 1;
    }
    
    public int getMajorCount() throws XlsException {
        return majorCount;
    }
    public short getMajorUnit() throws XlsException {
        return majorUnit;
    }
    public double getMaxValue() throws XlsException {
        return maxValue;
    }
    public double getMinValue() throws XlsException {
        return minValue;
    }
    public int getBaseCount() throws XlsException {
        return baseCount;
    }
    public short getBaseUnit() throws XlsException {
        return baseUnit;
    }
    /**
     * Returns 0 when trailing ticks are off; otherwise one extra slot is counted when
     * hasTrailingTick holds.
     */
    public int countTicks(boolean hasTrailing) {
        if (!hasTrailing) {
            return 0;
        }
        int count = getTickCount();
        return hasTrailingTick() ? count + 1 : count;
    }
    public int indexAt(int i, boolean hasTrailing) {
        return !hasTrailing ? 0 : toTickIndex(i);
    }
    public short getKind() {
        return 2;
    }
    
    /**
     * Ignores i: only the minor tick list is indexed.
     */
    public MatrixCell tickAt(int i, int j) {
        return (MatrixCell)minorTicks.get(j);
    }
    public int getMinorTickCount() {
        return minorTicks.size();
    }
    
    public boolean isMinorUnitAuto() throws XlsException {
        return minorUnitAuto;
    }
    public boolean isMajorUnitAuto() throws XlsException {
        return majorUnitAuto;
    }
    public boolean isMaxAuto() throws XlsException {
        return maxAuto;
    }
    public boolean isMinAuto() throws XlsException {
        return minAuto;
    }
    public boolean isBaseUnitAuto() throws XlsException {
        return baseUnitAuto;
    }
    
    public boolean hasAutoMajor() {
        return majorUnitAuto;
    }
    /**
     * An increment of 1 resets the major step to the minor step, raised to any fixed base; any
     * other value moves to the next coarser nice interval. Example: days with count 2 become 7, 7
     * becomes 14, and 14 switches to one month. Fields change without invalidate, so ticks stay as
     * they were until a rebuild.
     */
    public void stepUnit(int incr) {
        if (incr == 1) {
            applyMinorToMajor();
            return;
        }
        switch (majorUnit) {
        case 0:
        case 1:
            // Seconds and minutes climb 1 to 5, then 10, 15, 30, then one of the next unit.
            if (majorCount < 5) {
                ++majorCount;
            } else if(majorCount < 10) {
                majorCount = 10;
            } else if (majorCount < 15) {
                majorCount = 15;
            } else if (majorCount < 30) {
                majorCount = 30;
            } else {
                ++majorUnit;
                majorCount = 1;
            }
            break;
        case 2:
            if (majorCount < 2) {
                ++majorCount;
            } else if(majorCount < 6) {
                majorCount = 6;
            } else if(majorCount < 12) {
                majorCount = 12;
            } else {
                majorUnit = 3;
                majorCount = 1;
            }
            break;
        case 3:
            if (majorCount < 2) {
                ++majorCount;
            } else if(majorCount < 7) {
                majorCount = 7;
            } else if (majorCount < 14) {
                majorCount = 14;
            } else {
                // Days skip the week unit and go straight to one month.
                majorUnit = 5;
                majorCount = 1;
            }
            break;
        case 4:
            if (majorCount < 2) {
                ++majorCount;
            } else {
                majorUnit = 5;
                majorCount = 1;
            }
            break;
        case 5:
            // Months climb 1 to 4, then 6, then one year.
            if (majorCount < 4) {
                ++majorCount;
            } else if (majorCount < 6) {
                majorCount = 6;
            } else {
                majorUnit = 7;
                majorCount = 1;
            }
            break;
        case 6:
            if(majorCount < 2) {
                ++majorCount;
            } else {
                majorUnit = 7;
                majorCount = 1;
            }
            break;
        case 7:
            ++majorCount;
            break;
        }
    }
    
    /**
     * Only switching auto on triggers a rebuild; switching it off keeps the last computed value as
     * the fixed one. The four setters below follow the same rule.
     */
    public void setMinorUnitAuto(boolean auto) throws XlsException {
        if (minorUnitAuto != auto) {
            minorUnitAuto = auto;
            if (auto) {
                invalidate();
            }
        }
    }
    public void setMajorUnitAuto(boolean auto) throws XlsException {
        if (majorUnitAuto != auto) {
            majorUnitAuto = auto;
            if (auto) {
                invalidate();
            }
        }
    }
    public void setMaxAuto(boolean auto) throws XlsException {
        if (maxAuto != auto) {
            maxAuto = auto;
            if (auto) {
                invalidate();
            }
        }
    }
    public void setMinAuto(boolean min) throws XlsException {
        if (minAuto != min) {
            minAuto = min;
            if (min) {
                invalidate();
            }
        }
    }
    public void setBaseUnitAuto(boolean auto) throws XlsException {
        if (baseUnitAuto != auto) {
            baseUnitAuto = auto;
            if (auto) {
                invalidate();
            }
        }
    }
    
    /**
     * Ignored while the minor unit is automatic. Against a fixed major pair, unit and count are
     * checked separately, so a minor step of 2 days is refused against a major step of 1 month.
     */
    public void setMinorUnit(short unit, int count) throws XlsException {
        if (!Util.isValidUnit(unit, count)) {
            throwBadArgument();
        }
        if (!minorUnitAuto) {
            if (!majorUnitAuto && (unit > majorUnit || count > majorCount)) {
                throwBadArgument();
            }
            if (minorUnit != unit || minorCount != count) {
                minorUnit = unit;
                minorCount = count;
                invalidate();
            }
        }
    }
    /**
     * Mirror of setMinorUnit: refused when the fixed minor unit or count exceeds the new major
     * one.
     */
    public void setMajorUnit(short unit, int count) throws XlsException {
        if (!Util.isValidUnit(unit, count)) {
            throwBadArgument();
        }
        if (!majorUnitAuto) {
            if (!minorUnitAuto && (unit < minorUnit || count < minorCount)) {
                throwBadArgument();
            }
            if (majorUnit != unit || majorCount != count) {
                majorUnit = unit;
                majorCount = count;
                invalidate();
            }
        }
    }
    /**
     * Narrows the double to a short and turns auto off with no check and no rebuild; the count is
     * left as it was.
     */
    public void setMajorUnitFromValue(double major) {
        majorUnitAuto = false;
        majorUnit = (short)major;
    }
    public void setBaseUnit(short unit, int count) throws XlsException {
        if (!Util.isValidUnit(unit, count)) {
            throwBadArgument();
        }
        if (!baseUnitAuto && (baseUnit != unit || baseCount != count)) {
            baseUnit = unit;
            baseCount = count;
            invalidate();
        }
    }
    public void setBaseUnitFromValue(double unitCount) throws XlsException {
        baseUnitAuto = false;
        baseUnit = (short)unitCount;
    }
    
    public boolean setMaxIfChanged(double max) {
        if (maxValue != max) {
            maxValue = max;
            return true;
        }
        return false;
    }
    public boolean setMinIfChanged(double min) {
        if (minValue != min) {
            minValue = min;
            return true;
        }
        return false;
    }
    /**
     * Only fixed ends are checked and stored, and the order check runs only when both ends are
     * fixed. A rebuild happens only when a stored value actually changed.
     */
    public void setRange(double min, double max) throws XlsException {
        if (!minAuto && !maxAuto && min > max) {
            throwBadArgument();
        }
        if (!minAuto && !ExcelDate.isValidTime(min)) {
            throwBadArgument();
        }
        if (!maxAuto && !ExcelDate.isValidTime(max)) {
            throwBadArgument();
        }
        boolean changed = false;
        if (!minAuto && setMinIfChanged(min)) {
            changed = true;
        }
        if (!maxAuto && setMaxIfChanged(max)) {
            changed = true;
        }
        if (changed) {
            invalidate();
        }
    }
    
    /**
     * A different unit walks the calendar from minValue by the major step. The same unit with
     * another count takes every majorCount-th minor slot, e.g. a minor step of 1 day and a major
     * step of 7 days keep slots 0, 7 and 14. When unit and count both match, no loop runs.
     */
    public void updateTicks() {
        addTick(majorTicks, 0);
        boolean unitEq = majorUnit == minorUnit;
        boolean countEq = majorCount == minorCount;
        if (!unitEq) {
            for(Cursor cursor = startCursor(); cursor != null; cursor = nextCursor(majorUnit, majorCount)) {
                addTick(majorTicks, cursor.value);
            }
        } else if(!countEq) {
            for(int i = 0, count = getMinorTickCount(); i < count; i += majorCount) {
                addTick(majorTicks, cellValue(i));
            }
        }
    }
    public void onChanged() {
    }
    
    public LocaleInfo formatTick(int i, int j, LocaleInfo h) {
        return describeTick(i, j, h);
    }
    boolean isValid(double v) {
        return ExcelDate.isValidTime(v);
    }
    
    /**
     * Snaps to the tick grid: finds the minor slot containing the source value at index and
     * returns that slot's value.
     */
    double tickValue(int index) {
        return cellValue(findTickIndex(index));
    }
    int findTickIndex(int index) {
        loadValue(index);
        return indexOf(cursor.value);
    }
    MatrixCell resolveTick(int i, int j) {
        return hasMajor() ? majorCell(j) : tickAt(i, j);
    }
    FormatWriter formatFor(int index) {
        return formatWriter;
    }
    
    /**
     * Offset in steps from the axis start, plus half a step when hasTrailingTick holds. With an
     * automatic minimum it is the rounded data minimum less minValue, divided by one step's
     * length. With a fixed minimum u cancels: the result is the rounded data minimum minus
     * minValue plus the offset, floored at the offset, e.g. data start 10 and minValue 7 give 3
     * plus the offset.
     */
    double startOffset() {
        double offset = hasTrailingTick() ? 0.5 : 0;
        if (minAuto) {
            return (roundToUnit(extremeValue(true)) - minValue) / unitLength() + offset;
        }
        double u = BookState.toUnits(context().measure(false)) * unitLength();
        double min = roundToUnit(extremeValue(true)) - u;
        return Math.max(offset, u - (minValue - min) + offset);
    }
    /**
     * An automatic maximum leaves the end unbounded. Otherwise, as in startOffset, u cancels: the
     * result is maxValue minus the rounded data maximum plus the offset, floored at the offset.
     */
    double endOffset() {
        if (maxAuto) {
            return Double.MAX_VALUE;
        }
        double u = BookState.toUnits(context().measure(true)) * unitLength();
        double max = roundToUnit(extremeValue(false)) + u;
        double offset = hasTrailingTick() ? 0.5 : 0;
        return Math.max(offset, u - (max - maxValue) + offset);
    }
    
    /**
     * Defaults to a one-day step for all three unit pairs, min and max of 1, and every setting
     * automatic, then selects the matching day label format.
     */
    void initDefaults() {
        super.initDefaults();
        maxValue = minValue = 1.0d;
        majorCount = minorCount = baseCount = 1;
        baseUnit = majorUnit = minorUnit = 3;
        weekdayAdjust = false;
        maxAuto = minAuto = minorUnitAuto = majorUnitAuto = baseUnitAuto = true;
        updateFormat();
    }
    
    /**
     * A source value is a valid tick only if it is numeric, its rounded value is not a weekend
     * that the adjustment would move, and it lies between the first and last minor tick.
     */
    boolean isTickValid(int index) {
        if (!loadValue(index)) {
            return false;
        }
        double value = cursor.value;
        double t = roundToUnit(value);
        double v = adjustWeekday(t, true);
        if (v != t) {
            return false;
        }
        return t >= cellValue(0) 
            && t <= cellValue(getMinorTickCount() - 1);
    }
    
    void refresh() {
        super.refresh();
        rebuild();
    }
    
    /**
     * Reads the source cell at index into cursor.value; a missing or non-numeric cell returns
     * false and leaves the cursor unchanged.
     */
    private boolean loadValue(int index) {
        MatrixCell cell = super.tickAt(0, index);
        if (cell != null && cell.isNumber()) {
            cursor.value = cell.getNumber();
            return true;
        }
        return false;
    }
    
    // keeps the value within the supported date serial range
    private double clampDate(double v) {
        return DoubleCodec.clamp(0.0, v, 2.958465E06);
    }
    
    /**
     * Serial length of one minor step, measured by advancing from serial 0.
     */
    private double unitLength() {
        return advance(0.0, minorUnit, minorCount);
    }
    
    private double cellValue(int i) {
        return tickAt(0, i).getNumber();
    }
    
    /**
     * Every tick walk starts here, so the first tick added by a walk is minValue itself.
     */
    private Cursor startCursor() {
        cursor.mark(true);
        cursor.value = minValue;
        return cursor;
    }
    
    /**
     * Scans every source cell, skipping non-numeric ones, for the smallest or largest value; with
     * no numeric cell the result is 0. The result is clamped by clampDate, and cursor.value is
     * overwritten along the way.
     */
    private double extremeValue(boolean min) {
        int index = 0;
        double t = Double.NaN;
        for(int count = getSourceCount(); index < count; ++index) {
            if (!loadValue(index)) {
                continue;
            }
            double value = cursor.value;
            if (Double.isNaN(t)) {
                t = value;
            } else if (min) {
                t = Math.min(value, t);
            } else {
                t = Math.max(value, t);
            }
        }
        if (Double.isNaN(t)) {
            t = 0.0;
        }
        return clampDate(t);
    }
    
    private MatrixCell majorCell(int i) {
        return (MatrixCell)majorTicks.get(i);
    }
    
    private int majorTickCount() {
        return majorTicks.size();
    }
    
    /**
     * Smallest gap between neighbouring numeric source values, passing over non-numeric cells
     * between them; it stops as soon as a zero gap appears. Example: 1, 4, 6 give gaps 3 and 2, so
     * 2. Fewer than two numeric values give 0.
     */
    private double minStep() {
        double prevValue = Double.NaN;
        double lastValidDiff = Double.NaN;
        for(int i = 0, count = getSourceCount(); i < count; ++i) {
            if (!loadValue(i)) {
                continue;
            }
            double value = cursor.value;
            if (!Double.isNaN(prevValue)) {
                double diff = Math.abs(value - prevValue);
                lastValidDiff = Double.isNaN(lastValidDiff) 
                    ? diff : Math.min(lastValidDiff, diff);
                if (lastValidDiff == 0) {
                    break;
                }
            }
            prevValue = value;
        }
        if (Double.isNaN(lastValidDiff)) {
            lastValidDiff = 0;
        }
        return lastValidDiff;
    }
    
    /**
     * Moves a serial forward by count units by bumping one calendar field, then relies on
     * updateSerial or normalize to turn the fields back into a serial. A week adds seven days per
     * count and a quarter three months. A day step may then be shifted off a weekend.
     */
    private double advance(double startValue, short unit, int count) {
        if (isCalendarUnit(unit)) {
            date.fillTimeFromSerialDefault(startValue, 0);
            switch (unit) {
            case 0:
                date.second += count;
                break;
            case 1:
                date.minute += count;
                break;
            case 2:
                date.hour24 += count;
                break;
            }
            date.updateSerial();
        } else {
            date.fillDateFromSerialDefault(startValue, 0);
            switch (unit) {
            case 3:
                date.day += count;
                applyWeekdayAdjust(date, true);
                break;
            case 4:
                date.day += 7 * count;
                break;
            case 5:
                date.month += count;
                break;
            case 6:
                date.month += 3 * count;
                break;
            case 7:
                date.year += count;
                break;
            }
            date.normalize();
        }
        return date.serial;
    }
    
    /**
     * Advances the shared cursor and returns null once it passes maxValue, which ends the tick
     * loops; a value equal to maxValue still yields a tick.
     */
    private Cursor nextCursor(short unit, int count) {
        cursor.value = advance(cursor.value, unit, count);
        return cursor.value > maxValue ? null : cursor;
    }
    
    /**
     * Ticks are rebuilt before the context refresh and change notification, so both find ticks
     * that already match the new settings.
     */
    private void invalidate() {
        rebuild();
        context().refreshContext();
        super.notifyChanged(true);
    }
    private boolean hasMajor() {
    	return majorTickCount() > 0;
    }
    private boolean isCalendarUnit(short unit) {
        return unit == 0 || unit == 1 
            || unit == 2;
    }
    
    /**
     * Works on local copies of the bounds so automatic ends come from the data; when a computed
     * end would cross a fixed one, the fixed one wins.
     */
    private void recalc() {
        double minValue = this.minValue;
        double maxValue = this.maxValue;
        if (maxAuto) {
            maxValue = extremeValue(false);
            if (!minAuto && minValue > maxValue) {
                maxValue = minValue;
            }
        }
        if (minAuto) {
            minValue = extremeValue(true);
            if(!maxAuto && maxValue < minValue) {
                minValue = maxValue;
            }
        }
        // Picks the natural unit from the span and the smallest data gap. An empty span or a zero
        // gap means days, and a span under one day picks seconds, minutes or hours by the gap's
        // size. Otherwise gaps under 28 mean days, under 365 months, else years. Example: values
        // 1, 32, 63 have gap 31, so months.
        double span = maxValue - minValue;
        short unit;
        if (span == 0) {
            unit = 3;
        } else {
            double step = minStep();
            boolean underDay = span < 1;
            if (step == 0) {
                unit = 3;
            } else if (underDay) {
                date.fillTimeFromSerialDefault(step, 0);
                if (date.absoluteMinute() < 1) {
                unit = 0;
                } else if (date.absoluteHour() < 1) {
                    unit = 1;
                } else {
                    unit = 2;
                }
            } else if (step < 28) {
                unit = 3;
            } else if (step < 365) {
                unit = 5;
            } else {
                unit = 7;
            }
        }
        // An automatic minor pair is capped by any fixed major or base pair, unit and count
        // separately.
        if (minorUnitAuto) {
            minorUnit = unit;
            minorCount = 1;
            if (!majorUnitAuto) {
                if (majorUnit < minorUnit) {
                    minorUnit = majorUnit;
                }
                if (majorCount < minorCount) {
                    minorCount = majorCount;
                }
            }
            if (!baseUnitAuto) {
                if (baseUnit < minorUnit) {
                    minorUnit = baseUnit;
                }
                if (baseCount < minorCount) {
                    minorCount = baseCount;
                }
            }
        }
        // Major follows minor and base follows major, so with everything automatic all three pairs
        // end up equal.
        if (majorUnitAuto) {
            applyMinorToMajor();
        }
        if (baseUnitAuto) {
            baseUnit = majorUnit;
            baseCount = majorCount;
        }
        // Bounds snap to the start of their minor unit, then a weekend minimum moves forward and a
        // weekend maximum backward; a maximum left below the minimum is raised to it.
        this.minValue = roundToUnit(minValue);
        this.maxValue = roundToUnit(maxValue);
        this.minValue = adjustWeekday(this.minValue, true);
        this.maxValue = adjustWeekday(this.maxValue, false);
        if (this.maxValue < this.minValue) {
            this.maxValue = this.minValue;
        }
        // Automatic ends are widened by the measured padding times one step's length, then clamped
        // again.
        if (minAuto) {
            double length = context().measure(false);
            if (length != 0) {
                this.minValue = this.minValue 
                    - BookState.toUnits(length) * unitLength();
                this.minValue = clampDate(this.minValue);
            }
        }
        if (maxAuto) {
            double length = context().measure(true);
            if (length != 0) {
                this.maxValue = this.maxValue 
                    + BookState.toUnits(length) * unitLength();
                this.maxValue = clampDate(this.maxValue);
            }
        }
    }
    /**
     * Copies the minor pair into major, raising unit and count separately to any fixed base pair.
     */
    private void applyMinorToMajor() {
        majorUnit = minorUnit;
        majorCount = minorCount;
        if (!baseUnitAuto) {
            if (baseUnit > majorUnit) {
                majorUnit = baseUnit;
            }
            if (baseCount > majorCount) {
                majorCount = baseCount;
            }
        }
    }
    /**
     * Truncates to the start of the minor unit. Sub-day units zero the smaller time fields, and
     * weeks move back to weekday 1. Months go to day 1, quarters to day 1 of the quarter's first
     * month, and years to 1 January. Example with a week unit: weekday 4 moves back 3 days. Day
     * units leave the filled date fields as they are.
     */
    private double roundToUnit(double value) {
        if (isCalendarUnit(minorUnit)) {
            date.fillTimeFromSerialDefault(value, 0);
            switch(minorUnit) {
            case 0:
                date.millisecond = 0;
                break;
            case 1:
                date.millisecond = date.second = 0;
                break;
            case 2:
                date.millisecond = date.second = date.minute = 0;
                break;
            }
            date.updateSerial();
        } else {
            date.fillDateFromSerialDefault(value, 0);
            switch (minorUnit) {
            case 4:
                date.day -= date.weekday - 1;
                break;
            case 5:
                date.day = 1;
                break;
            case 6:
                date.month = date.firstMonthOfQuarter();
                date.day = 1;
                break;
            case 7:
                date.day = date.month = 1;
                break;
            default:
                break;
            }
            date.normalize();
        }
        return date.serial;
    }
    
    /**
     * Minor ticks come only from this walk, which starts at the recalculated minValue and steps by
     * the minor pair until it passes maxValue; major ticks are derived afterwards.
     */
    private void rebuild() {
        recalc();
        updateFormat();
        addTick(minorTicks, 0);
        for(Cursor cursor = startCursor(); cursor != null; cursor = nextCursor(minorUnit, minorCount)) {
            addTick(minorTicks, cursor.value);
        }
        updateTicks();
    }
    
    /**
     * Coarser minor units pick lower format indexes: seconds 5, minutes 4, hours 3, days and weeks
     * 2, months and quarters 1, years 0; any other code passes -1.
     */
    private void updateFormat() {
    	int index = -1;
    	switch (minorUnit) {
        case 0:
            index = 5;
            break;
        case 1:
            index = 4;
            break;
        case 2:
            index = 3;
            break;
        case 3:
        case 4:
            index = 2;
            break;
        case 5:
        case 6:
            index = 1;
            break;
        case 7:
            index = 0;
            break;
        }
    	CacheOwner owner = getOwner();
        BookState.applyFormat(formatWriter, owner, owner.getFormats().formatAt((short)index));
    }
    
    /**
     * Estimates the slot by linear interpolation, starts one below it and scans forward for the
     * interval from cell i up to but excluding cell i+1. Example: ticks 0 to 10 by day and value 5
     * estimate 5/10*11-1 = 4.5, so the scan starts at 4 and returns 5. Values below minValue give
     * 0, and values in no interval give the last slot.
     */
    private int indexOf(double value) {
        if (value < minValue) {
            return 0;
        }
        int count = getMinorTickCount();
        if (count > 1) {
            int index = (int)Math.max((value - minValue) / (maxValue - minValue) * count - 1, 0);
            int last = count - 1;
            for(int i = index; i < last; ++i) {
                if (value >= cellValue(i) && value < cellValue(i + 1)) {
                    return i;
                }
            }
            return last;
        }
        return 0;
    }
    
    /**
     * Only weekend dates move, and only while weekday adjustment is on with a day minor unit.
     */
    private double adjustWeekday(double v, boolean forward) {
        if (needsWeekdayAdjust()) {
            date.fillDateFromSerialDefault(v, 0);
            if (date.isWeekend()) {
                shiftWeekday(date, forward);
                date.normalize();
                v = date.serial;
            }
        }
        return v;
    }
    private void applyWeekdayAdjust(ExcelDate w1, boolean forward) {
        if (needsWeekdayAdjust()) {
            w1.normalize();
            w1.fillDateDefault(0);
            shiftWeekday(w1, forward);
        }
    }
    private boolean needsWeekdayAdjust() {
        return weekdayAdjust && minorUnit == 3;
    }
    /**
     * Weekday codes 1 and 7 mark the weekend: forward lands on weekday 2 and backward on weekday
     * 6, e.g. code 7 forward adds 2 days.
     */
    private void shiftWeekday(ExcelDate w1, boolean forward) {
        switch (w1.weekday) {
        case 1:
            w1.day += forward ? 1 : -2;
            break;
        case 7:
            w1.day += forward ? 2 : -1;
            break;
        }
    }
    
    /**
     * These setters fix one field and turn its auto flag off, with no validation and no rebuild.
     */
    public void setMinorUnitType(short unit) {
        minorUnitAuto = false;
        minorUnit = unit;
    }
    public void setMajorUnitType(short unit) {
        majorUnitAuto = false;
        majorUnit = unit;
    }
    public void setBaseUnitType(short unit) {
        baseUnitAuto = false;
        baseUnit = unit;
    }
    public void setMajorUnitCount(int count) {
        majorUnitAuto = false;
        majorCount = count;
    }
    public void setBaseUnitCount(int count) {
        baseUnitAuto = false;
        baseCount = count;
    }
}
