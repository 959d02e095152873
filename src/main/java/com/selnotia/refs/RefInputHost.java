package com.selnotia.refs;

import com.selnotia.refs.RangeRef;

/**
 * The host of an input that takes references (a cell editor): the range, the names and the pivot
 * tables it offers the input to pick from.
 */
public interface RefInputHost {
	RangeRef getRangeRef();

	NameRefs getNameRefs();

	com.selnotia.sheet.pivot.PivotRefs getPivotRefs();
}
