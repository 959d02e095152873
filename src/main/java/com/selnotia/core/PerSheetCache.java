package com.selnotia.core;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One object for each sheet, made on first use (create) and kept as long as the sheet is.
 */
public abstract class PerSheetCache
{
    private final Map<Sheet2, Object> values = new WeakHashMap<Sheet2, Object>();

    protected abstract Object create(Sheet2 sheet);

    public synchronized Object get(Sheet2 sheet)
    {
        Object value = values.get(sheet);
        if (value == null)
            values.put(sheet, value = create(sheet));
        return value;
    }
}
