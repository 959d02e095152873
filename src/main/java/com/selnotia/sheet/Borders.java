package com.selnotia.sheet;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;
import com.selnotia.format.ColorRecord;

/**
 * The border fields of a range format: the four sides of the range, the lines inside it and the
 * two diagonals of its cells, each with a line style and a color.
 */
public interface Borders extends FormatGroup {

	FormatFields.Kind TOP = new FormatFields.Kind("top");
	FormatFields.Kind LEFT = new FormatFields.Kind("left");
	FormatFields.Kind BOTTOM = new FormatFields.Kind("bottom");
	FormatFields.Kind RIGHT = new FormatFields.Kind("right");
	FormatFields.Kind INNER_VERTICAL = new FormatFields.Kind("innerVertical");
	FormatFields.Kind INNER_HORIZONTAL = new FormatFields.Kind("innerHorizontal");
	FormatFields.Kind DIAGONAL_DOWN = new FormatFields.Kind("diagonalDown");
	FormatFields.Kind DIAGONAL_UP = new FormatFields.Kind("diagonalUp");

	/** No line. */
	LineStyle NONE = LineStyle.of(0);

	/** The line style of a side. */
	LineStyle getStyle(FormatFields.Field side);

	/** The color of a side. */
	ColorRecord getColor(FormatFields.Field side);

	/** The side has a value and is written when the format is applied. */
	boolean isApplied(FormatFields.Field side);

	/** Sets the line style of a side, 0 none to 13 slanted dash-dot; any other code throws. */
	void setStyle(FormatFields.Field side, short style);

	void setColor(FormatFields.Field side, ColorRecord color);

	/**
	 * A line style of a border, by its code: 0 none, 1 thin, 2 medium, 3 dashed, 4 dotted, 5
	 * thick, 6 double, 7 hair, 8 medium dashed, 9 dash-dot, 10 medium dash-dot, 11 dash-dot-dot,
	 * 12 medium dash-dot-dot, 13 slanted dash-dot. There is one object for each code.
	 */
	final class LineStyle {
		private static final LineStyle[] STYLES = new LineStyle[14];

		private final short code;

		private LineStyle(int code) {
			this.code = (short) code;
		}

		/** The line style of a code; null for a code that is no line style. */
		public static LineStyle of(int code) {
			if (code < 0 || code >= STYLES.length)
				return null;
			synchronized (STYLES) {
				if (STYLES[code] == null)
					STYLES[code] = new LineStyle(code);
				return STYLES[code];
			}
		}

		public short getCode() {
			return code;
		}

		@Override
		public String toString() {
			return "LineStyle" + code;
		}
	}
}
