package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

/**
 * The grouping of a field's dates into ranges of a number of days.
 */
public class DateGroup extends AbstractAxis {

    public DateGroup(CacheField field, int level, int recordCount) {
        super(field, null, level, recordCount);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new DateGroup((CacheField) getStartCell().clone(copyInfo), getLevel(), getStartCell().getSheet().getRecordCount());
    }

    @Override
    protected TextBuffer rangeText(double from, double to, CacheOwner owner) {
        TextBuffer text = boundText(from, owner);
        text.append(" - ");
        text.append(boundText(to, owner));
        return text;
    }

    @Override
    protected TextBuffer boundText(double value, CacheOwner owner) {
        java.time.LocalDate date = java.time.LocalDate.of(1899, 12, 30).plusDays((long) Math.floor(value));
        return new TextBuffer(date.toString());
    }
}
