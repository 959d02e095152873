package com.selnotia.j;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;

/**
 * The alignment fields of a range format: the horizontal and vertical alignment, the wrapping of
 * the text and its turn.
 */
public interface CellFormatFlags extends FormatGroup {

	FormatFields.Kind HORIZONTAL = new FormatFields.Kind("horizontal");
	FormatFields.Kind WRAP = new FormatFields.Kind("wrap");
	FormatFields.Kind VERTICAL = new FormatFields.Kind("vertical");
	FormatFields.Kind ORIENTATION = new FormatFields.Kind("orientation");

	short getHorizontal();

	void setHorizontal(short alignment);

	boolean isWrap();

	void setWrap(boolean wrap);

	short getVertical();

	void setVertical(short alignment);

	short getOrientation();

	void setOrientation(short orientation);
}
