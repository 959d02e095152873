package com.selnotia.sheet;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;

/**
 * The protection flags of a range format: flag A locks the cells on a protected sheet, flag B
 * hides their formulas.
 */
public interface StyleFlags extends FormatGroup {

	FormatFields.Kind FLAG_A = new FormatFields.Kind("locked");
	FormatFields.Kind FLAG_B = new FormatFields.Kind("hidden");

	boolean isFlagA();

	boolean isFlagB();
}
