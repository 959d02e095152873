package com.selnotia.biff;

import com.selnotia.draw.RGBColor;
import com.selnotia.util.PropertyTable;

/**
 * The borders of a format as a set of slots (the sides of a cell or range and its diagonal), each
 * with a line pattern (one of the fourteen line styles of the file formats, from no line to
 * slanted dash dot) and a color.
 */
public interface FillFormat {

	/** A border slot of a format; its index numbers it among the slots (0 to 6). */
	final class Slot extends PropertyTable.Key {
		private final int slot;
		private final String name;

		private Slot(int slot, String name) {
			this.slot = slot;
			this.name = name;
		}

		public int index() {
			return slot;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	Slot LEFT = new Slot(0, "left");
	Slot RIGHT = new Slot(1, "right");
	Slot TOP = new Slot(2, "top");
	Slot BOTTOM = new Slot(3, "bottom");
	/** The borders between the cells of a range. */
	Slot INSIDE_HORIZONTAL = new Slot(4, "insideHorizontal");
	Slot INSIDE_VERTICAL = new Slot(5, "insideVertical");
	Slot DIAGONAL = new Slot(6, "diagonal");

	/** The slots by their index. */
	Slot[] SLOTS = { LEFT, RIGHT, TOP, BOTTOM, INSIDE_HORIZONTAL, INSIDE_VERTICAL, DIAGONAL };

	/** A line pattern of a border, by its code in the file formats (0 none to 13). */
	final class Pattern {
		private final short code;
		private final String name;

		private Pattern(int code, String name) {
			this.code = (short) code;
			this.name = name;
		}

		public short getCode() {
			return code;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	Pattern NO_PATTERN = new Pattern(0, "none");
	Pattern PATTERN_1 = new Pattern(1, "thin");
	Pattern PATTERN_2 = new Pattern(2, "medium");
	Pattern PATTERN_3 = new Pattern(3, "dashed");
	Pattern PATTERN_4 = new Pattern(4, "dotted");
	Pattern PATTERN_5 = new Pattern(5, "thick");
	Pattern PATTERN_6 = new Pattern(6, "double");
	Pattern PATTERN_7 = new Pattern(7, "hair");
	Pattern PATTERN_8 = new Pattern(8, "mediumDashed");
	Pattern PATTERN_9 = new Pattern(9, "dashDot");
	Pattern PATTERN_10 = new Pattern(10, "mediumDashDot");
	Pattern PATTERN_11 = new Pattern(11, "dashDotDot");
	Pattern PATTERN_12 = new Pattern(12, "mediumDashDotDot");
	Pattern PATTERN_13 = new Pattern(13, "slantDashDot");

	/** The pattern of a slot, null before it was set. */
	Pattern getStyle(Slot slot);

	void setStyle(Slot slot, Pattern style);

	/** The color of a slot, its palette index resolved. */
	RGBColor getColor(Slot slot);

	void setColor(Slot slot, RGBColor color);

	/** Sets the pattern and the color of a slot. */
	void setEntry(Slot slot, Pattern style, RGBColor color);

	/** No slot has a line. */
	void reset();
}
