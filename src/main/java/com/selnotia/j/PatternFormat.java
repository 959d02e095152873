package com.selnotia.j;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;
import com.selnotia.core.PropertyException;
import com.selnotia.format.ColorRecord;

/**
 * The fill fields of a range format: the pattern and its two colors.
 */
public interface PatternFormat extends FormatGroup {

	FormatFields.Kind PATTERN = new FormatFields.Kind("pattern");
	FormatFields.Kind FOREGROUND = new FormatFields.Kind("foreground");
	FormatFields.Kind BACKGROUND = new FormatFields.Kind("background");

	short getPattern();

	/** 0 none, 1 solid, 2 to 18 the shadings, 51 a gradient; any other code throws. */
	void setPattern(short pattern) throws PropertyException;

	ColorRecord getForeground();

	void setForeground(ColorRecord color);

	ColorRecord getBackground();

	void setBackground(ColorRecord color);

	/** Some fill field (pattern or color) has a value. */
	boolean hasLayout();
}
