package com.selnotia.j;

import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;

/**
 * The format of one cell as a range format reads and writes it: the settings of a cell format of
 * the model (com.selnotia.biff.CellFormat) under the names of the range format's fields, read
 * from the model's format with of and written back into one with writeTo.
 */
public class CellFormat {
	/** The model's format read; the one whose marks isDirty and markDirty use. */
	private final com.selnotia.biff.CellFormat source;

	public FontProperties font;
	public final CellBorders borders = new CellBorders();
	public boolean wrapText;
	public short verticalAlignment;
	/** The last line of justified or distributed text is aligned too. */
	public boolean optionFlag;
	public short orientation;
	public int indent;
	public boolean merged;
	public boolean shrinkToFit;
	/** The XF's pivot-button bit, kept in the word of the fill colors. */
	public boolean pivotButton;
	/** The fill pattern and its foreground and background colors. */
	public byte fillPattern;
	public ColorRecord fillForeground;
	public ColorRecord fillBackground;
	/** The shading style and variant of a gradient fill (pattern 51). */
	public int gradientStyle, gradientVariant;
	public com.selnotia.util.NumberFormat numberFormat;
	/** The validation of the cells (a rule and its text). */
	public com.selnotia.sheet.CellAnchorItem anchor;
	/** Locked and hidden (the protection flags). */
	public boolean locked, hidden;
	/** The style the format is based on. */
	public com.selnotia.biff.CellFormat parentStyle;
	/** The groups of settings the format carries for itself rather than from its style. */
	public boolean cellFlagsSet, bordersSet, fontSet, numberFormatSet, styleFlagsSet, layoutSet;

	private short horizontal;
	private int cellState;
	/** The model's format is a scratch one (reused for other places): the marks are this object's own. */
	private boolean scratch;
	private boolean marked;

	private CellFormat(com.selnotia.biff.CellFormat source) {
		this.source = source;
	}

	/** The settings of f, a format of book. */
	public static CellFormat of(com.selnotia.biff.CellFormat f, com.selnotia.sheet.Workbook book) {
		CellFormat c = new CellFormat(f);
		c.font = f.styleInfo != null ? f.styleInfo : book.getDefaultFont();
		if (f.extraProps != null)
			c.borders.read(f.extraProps);
		c.horizontal = f.getValueType();
		c.wrapText = f.wrapText;
		c.verticalAlignment = f.fontIndex;
		c.optionFlag = f.justifyLast;
		c.orientation = f.orientation;
		c.indent = f.getValueExtra();
		c.merged = f.merged;
		c.shrinkToFit = f.shrinkToFit;
		c.cellState = (f.isQuotePrefix() ? 1 : 0) | (f.hAlign & 3) << 1;
		c.pivotButton = f.pivotButton;
		c.fillPattern = f.borderStyle;
		c.fillForeground = record(f.fillColor);
		c.fillBackground = record(f.borderColor);
		c.gradientStyle = f.gradientName;
		c.gradientVariant = f.gradientType;
		c.numberFormat = f.numberFormat;
		c.anchor = f.validation != null ? f.validation : book.getAnchor(0);
		c.locked = f.locked;
		c.hidden = f.hidden;
		c.parentStyle = f.getParent();
		c.numberFormatSet = f.applyNumberFormat;
		c.fontSet = f.applyFont;
		c.cellFlagsSet = f.applyAlignment;
		c.bordersSet = f.applyBorder;
		c.layoutSet = f.applyFill;
		c.styleFlagsSet = f.applyProtection;
		return c;
	}

	/**
	 * The settings of f, a scratch format the sheet computes for an empty place (and reuses for
	 * others): its marks are kept on the returned object, not on f.
	 */
	public static CellFormat ofScratch(com.selnotia.biff.CellFormat f, com.selnotia.sheet.Workbook book) {
		CellFormat c = of(f, book);
		c.scratch = true;
		return c;
	}

	/** Writes the settings into f (a copy of a format of book, not yet the book's). */
	public void writeTo(com.selnotia.biff.CellFormat f, com.selnotia.sheet.Workbook book) {
		if (font != null && font != f.styleInfo)
			f.setFont(font instanceof com.selnotia.draw.GraphicsContext ? (com.selnotia.draw.GraphicsContext) font
					: book.registerFont(font));
		if (f.extraProps == null)
			f.extraProps = new com.selnotia.draw.BorderSet();
		borders.write(f.extraProps);
		f.setHorizontalAlignment(horizontal);
		f.setIndent(indent);
		f.wrapText = wrapText;
		f.fontIndex = verticalAlignment;
		f.justifyLast = optionFlag;
		f.orientation = orientation;
		f.merged = merged;
		f.shrinkToFit = shrinkToFit;
		f.setQuotePrefix((cellState & 1) != 0);
		f.hAlign = (short) (cellState >> 1 & 3);
		f.pivotButton = pivotButton;
		f.borderStyle = fillPattern;
		f.fillColor = fillForeground != null ? new ColorRecord(fillForeground) : new ColorRecord(true);
		f.borderColor = fillBackground != null ? new ColorRecord(fillBackground) : new ColorRecord(true);
		f.gradientName = gradientStyle;
		f.gradientType = gradientVariant;
		if (numberFormat != null && numberFormat != f.numberFormat) {
			com.selnotia.core.CellNumberFormat nf = new com.selnotia.core.CellNumberFormat(0, false);
			nf.setFormatCode(numberFormat.getFormatString());
			f.setNumberFormat(book.internFormat(nf));
		}
		f.validation = anchor == null || anchor == book.getAnchor(0) ? null : anchor;
		f.locked = locked;
		f.hidden = hidden;
		f.setParent(parentStyle);
		f.applyNumberFormat = numberFormatSet;
		f.applyFont = fontSet;
		f.applyAlignment = cellFlagsSet;
		f.applyBorder = bordersSet;
		f.applyFill = layoutSet;
		f.applyProtection = styleFlagsSet;
	}

	/** A color of the model's formats as a range format keeps it. */
	public static ColorRecord record(com.selnotia.draw.RGBColor c) {
		if (c instanceof ColorRecord)
			return (ColorRecord) c;
		if (c == null || c.getIndex() == ColorRecord.AUTO_INDEX || c.getIndex() < 0 && c.getRGB() == 0)
			return new ColorRecord(true);
		return new ColorRecord(c.getRGB(), c.getIndex());
	}

	/** The horizontal alignment (0 general to 7 distributed). */
	public short getAlignment() {
		return horizontal;
	}

	public void setAlignment(short alignment) {
		horizontal = alignment;
	}

	/** The quote prefix (bit 0) and the reading order (bits 1 and 2: 0 context, 1 left to right, 2 right to left). */
	public int getCellState() {
		return cellState;
	}

	public void setCellState(int state) {
		cellState = state;
	}

	/** Takes the font of the format. */
	public void setFont(FontProperties font) {
		this.font = font;
	}

	/** The model's format read has been compared in the current pass. */
	public boolean isDirty() {
		return scratch ? marked : source.isDirty();
	}

	public void markDirty() {
		if (scratch)
			marked = true;
		else
			source.markDirty();
	}
}
