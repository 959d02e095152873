package com.selnotia.sheet;

import com.selnotia.core.FormatFields;

/**
 * The flag a range format keeps with its fill: the pivot-button bit of the cell format, which a
 * new fill clears unless it is set too.
 */
public interface PatternFlags {

	FormatFields.Kind FLAG = new FormatFields.Kind("patternFlag");

	boolean getFlag();
}
