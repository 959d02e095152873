package com.selnotia.core;

import com.selnotia.util.MatrixCell;

/**
 * Writes numbers in the general style with a locale's decimal separator.
 */
public class Formatter {

	public void format(double value, ArrayFormula target, Settings settings) {
		String text = MatrixCell.formatGeneral(value);
		if (settings != null && settings.decimalSeparator != '.')
			text = text.replace('.', settings.decimalSeparator);
		target.append(text);
	}
}
