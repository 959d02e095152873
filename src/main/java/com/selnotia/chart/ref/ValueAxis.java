package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

/**
 * The grouping of a field's numbers into ranges, such as 0-9, 10-19 and so on.
 */
public class ValueAxis extends AbstractAxis {

    public ValueAxis(CacheField field, int level, int recordCount) {
        super(field, null, level, recordCount);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new ValueAxis((CacheField) getStartCell().clone(copyInfo), getLevel(), getStartCell().getSheet().getRecordCount());
    }

    @Override
    protected TextBuffer rangeText(double from, double to, CacheOwner owner) {
        TextBuffer text = boundText(from, owner);
        text.append('-');
        text.append(boundText(to, owner));
        return text;
    }

    @Override
    protected TextBuffer boundText(double value, CacheOwner owner) {
        return new TextBuffer(value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
    }
}
