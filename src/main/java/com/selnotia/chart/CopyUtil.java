package com.selnotia.chart;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * The copy helpers of fill styles: copyOf copies a value, resolve maps a shared part onto its
 * copy (see Util).
 */
final class CopyUtil
{
    private CopyUtil()
    {
    }

    static Object copyOf(Constraint value, CopyInfo copyInfo)
    {
        return Util.copyValue(value, copyInfo);
    }

    static Object resolve(Copyable part, CopyInfo copyInfo)
    {
        return Util.copyReference(part, copyInfo);
    }
}
