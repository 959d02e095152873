package com.selnotia.refs;

import com.selnotia.view.ComponentBase;

/**
 * The cell ranges an input that takes references may pick from: those the user selects in the
 * view of the host component.
 */
public class RangeRef {
	public final ComponentBase source;

	public RangeRef(ComponentBase source) {
		this.source = source;
	}
}
