package com.selnotia.biff;

/**
 * A differential format: the parts of a cell format that are set (number format, font,
 * alignment, borders, fill, protection) with their values, as a conditional format or a table
 * style applies them over the cell's own format. has... tells whether a part is set.
 */
public interface ChartModel {
	boolean hasNumberFormat();

	com.selnotia.util.FormatWriter getNumberFormat();

	/** The number format is not one of the built-in ones and is written with its text. */
	boolean isCustomNumberFormat();

	boolean hasFont();

	/** The font size is set. */
	boolean hasFontColor();

	/** The font size, in twentieths of a point. */
	int getFontColor();

	boolean hasStyle();

	boolean hasItalic();

	boolean isItalic();

	boolean hasBold();

	boolean isBold();

	boolean hasStrikeout();

	boolean isStrikeout();

	boolean hasUnderline();

	int getUnderline();

	/** The colour of the font is set. */
	boolean hasColor();

	com.selnotia.draw.RGBColor getColor();

	boolean hasAlignment();

	boolean hasHorizontalAlign();

	int getHorizontalAlign();

	boolean hasVerticalAlign();

	int getVerticalAlign();

	boolean hasWrap();

	boolean isWrap();

	boolean hasRotation();

	int getRotation();

	boolean hasIndent();

	int getIndent();

	boolean hasShrink();

	boolean isShrink();

	boolean hasJustifyLast();

	boolean hasReadingOrder();

	int getReadingOrder();

	boolean hasBorder();

	com.selnotia.draw.BorderSet getBorders();

	boolean hasLeftBorder();

	boolean hasRightBorder();

	boolean hasTopBorder();

	boolean hasBottomBorder();

	boolean hasFill();

	boolean hasPattern();

	int getPattern();

	boolean hasForeground();

	com.selnotia.draw.RGBColor getPatternForeground();

	boolean hasBackground();

	com.selnotia.draw.RGBColor getPatternBackground();

	boolean hasProtection();

	boolean hasLocked();

	boolean isLocked();

	boolean hasHiddenFlag();

	boolean isHidden();

	/**
	 * A cell format as a differential format: its flags say which parts it sets (bold the number
	 * format, italic the font, underline the alignment, strike the borders, shadow the fill,
	 * indented the protection, as CellFormat.mergeFrom reads them).
	 */
	class OfFormat implements ChartModel {
		private final CellFormat f;

		public OfFormat(CellFormat format) {
			this.f = format;
		}

		private com.selnotia.draw.GraphicsContext font() {
			return f.styleInfo;
		}

		public boolean hasNumberFormat() {
			return f.applyNumberFormat && f.border != null;
		}

		public com.selnotia.util.FormatWriter getNumberFormat() {
			return f.border;
		}

		public boolean isCustomNumberFormat() {
			return f.border != null && !f.border.isBuiltIn();
		}

		public boolean hasFont() {
			return f.applyFont && font() != null;
		}

		public boolean hasFontColor() {
			return hasFont();
		}

		public int getFontColor() {
			return font().size;
		}

		public boolean hasStyle() {
			return hasFont();
		}

		public boolean hasItalic() {
			return hasFont();
		}

		public boolean isItalic() {
			return hasFont() && font().italic;
		}

		public boolean hasBold() {
			return hasFont();
		}

		public boolean isBold() {
			return hasFont() && font().bold;
		}

		public boolean hasStrikeout() {
			return hasFont();
		}

		public boolean isStrikeout() {
			return hasFont() && font().strikeout;
		}

		public boolean hasUnderline() {
			return hasFont();
		}

		public int getUnderline() {
			return hasFont() && font().underline ? 1 : 0;
		}

		public boolean hasColor() {
			return hasFont() && font().getForeground() != null;
		}

		public com.selnotia.draw.RGBColor getColor() {
			return font() != null && font().getForeground() != null ? font().getForeground() : new com.selnotia.draw.RGBColor(0);
		}

		public boolean hasAlignment() {
			return f.applyAlignment;
		}

		public boolean hasHorizontalAlign() {
			return f.applyAlignment;
		}

		public int getHorizontalAlign() {
			return f.getValueType();
		}

		public boolean hasVerticalAlign() {
			return f.applyAlignment;
		}

		public int getVerticalAlign() {
			return f.fontIndex;
		}

		public boolean hasWrap() {
			return f.applyAlignment;
		}

		public boolean isWrap() {
			return f.hiddenRow;
		}

		public boolean hasRotation() {
			return f.applyAlignment;
		}

		public int getRotation() {
			return f.orientation;
		}

		public boolean hasIndent() {
			return f.applyAlignment;
		}

		public int getIndent() {
			return f.getValueExtra() & 0x0f;
		}

		public boolean hasShrink() {
			return f.applyAlignment;
		}

		public boolean isShrink() {
			return f.merged;
		}

		public boolean hasJustifyLast() {
			return f.applyAlignment;
		}

		public boolean hasReadingOrder() {
			return f.applyAlignment;
		}

		public int getReadingOrder() {
			return f.hAlign;
		}

		public boolean hasBorder() {
			return f.applyBorder;
		}

		public com.selnotia.draw.BorderSet getBorders() {
			return f.extraProps;
		}

		public boolean hasLeftBorder() {
			return f.applyBorder;
		}

		public boolean hasRightBorder() {
			return f.applyBorder;
		}

		public boolean hasTopBorder() {
			return f.applyBorder;
		}

		public boolean hasBottomBorder() {
			return f.applyBorder;
		}

		public boolean hasFill() {
			return f.applyFill;
		}

		public boolean hasPattern() {
			return f.applyFill;
		}

		public int getPattern() {
			return f.borderStyle;
		}

		public boolean hasForeground() {
			return f.applyFill;
		}

		public com.selnotia.draw.RGBColor getPatternForeground() {
			return f.fillColor;
		}

		public boolean hasBackground() {
			return f.applyFill;
		}

		public com.selnotia.draw.RGBColor getPatternBackground() {
			return f.borderColor;
		}

		public boolean hasProtection() {
			return f.applyProtection;
		}

		public boolean hasLocked() {
			return f.applyProtection;
		}

		public boolean isLocked() {
			return f.isLocked();
		}

		public boolean hasHiddenFlag() {
			return f.applyProtection;
		}

		public boolean isHidden() {
			return f.hidden;
		}
	}
}
