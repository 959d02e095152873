package com.selnotia;

import com.selnotia.chart.SheetInfo;

/**
 * The owner of a SheetContext2: it tells about its sheet and resolves the targets of layout
 * requests.
 */
public interface SheetHost extends SheetInfo {
    Object resolve(Object target);
}
