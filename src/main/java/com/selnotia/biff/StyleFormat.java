package com.selnotia.biff;

import com.selnotia.core.Sheet2;
import com.selnotia.draw.FontFormat;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.j.AlignmentFormat;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.NumberFormat;
import com.selnotia.util.XlsException;

/**
 * A cell format as the API (RangeStyle) reads and edits it: the font, the number format, the
 * alignment, the borders of a range (its four sides and the lines inside it), the fill pattern,
 * merging and protection. Each group of settings counts only once it is set, so that a format
 * read from a range whose cells differ, or made for a few settings, changes only those when it
 * is applied; useAllFormat sets every group, resetFormat none.
 */
public class StyleFormat {
	/** The groups of settings. */
	public static final int FONT = 1, NUMBER = 2, ALIGNMENT = 4, BORDER = 8, PATTERN = 0x10, PROTECTION = 0x20,
			MERGE = 0x40, ALL = 0x7f;

	/** The sides of the borders: the four outer sides, then the lines inside the range. */
	public static final int TOP = 0, BOTTOM = 1, LEFT = 2, RIGHT = 3, INSIDE_HORIZONTAL = 4, INSIDE_VERTICAL = 5;

	private int setMask;
	private BiffBook book;
	private Sheet2 context;

	protected FontFormat font = new FontFormat();
	protected ColorRecord fontColor = new ColorRecord(true);
	protected NumberFormat numberFormat = new NumberFormat(0, true);
	protected short horizontalAlignment;
	protected short verticalAlignment = 2;
	protected short orientation;
	protected boolean wordWrap;
	protected final AlignmentFormat alignment = new AlignmentFormat();
	protected final short[] borderStyles = new short[6];
	protected final int[] borderColors = new int[6];
	protected short pattern;
	protected ColorRecord patternFG = new ColorRecord(true);
	protected ColorRecord patternBG = new ColorRecord(true);
	/** The shading style and variant of a gradient fill (pattern 0x33), from 1. */
	public int gradientStyle, gradientVariant;
	protected boolean mergeCells;
	protected boolean locked = true;
	protected boolean hidden;

	public StyleFormat() {
	}

	/** A format of book, whose fonts belong to context. */
	public StyleFormat(BiffBook book, Sheet2 context) {
		this.book = book;
		this.context = context;
	}

	// ---- what is set

	public boolean isSet(int group) {
		return (setMask & group) != 0;
	}

	protected void markSet(int group) {
		setMask |= group;
	}

	/** Every group counts when the format is applied. */
	public void useAllFormat() {
		setMask = ALL;
	}

	/** Back to the default settings, none of them set. */
	public void resetFormat() {
		setMask = 0;
		font = new FontFormat();
		fontColor = new ColorRecord(true);
		numberFormat = new NumberFormat(0, true);
		horizontalAlignment = 0;
		verticalAlignment = 2;
		orientation = 0;
		wordWrap = false;
		alignment.setIndent(0);
		alignment.setShrinkToFit(false);
		java.util.Arrays.fill(borderStyles, (short) 0);
		java.util.Arrays.fill(borderColors, 0);
		pattern = 0;
		patternFG = new ColorRecord(true);
		patternBG = new ColorRecord(true);
		gradientStyle = gradientVariant = 0;
		mergeCells = false;
		locked = true;
		hidden = false;
	}

	/** Takes over every setting of source, and which of them are set. */
	public void copy(StyleFormat source, CopyInfo info) {
		// the groups and settings as source gives them (a range format keeps them in groups of its own)
		setMask = 0;
		for (int group = FONT; group <= MERGE; group <<= 1)
			if (source.isSet(group))
				setMask |= group;
		book = source.book;
		context = source.context;
		font = new FontFormat(source.font);
		font.setUnderline(source.font.getUnderline());
		fontColor = source.fontColor;
		numberFormat = source.numberFormat;
		horizontalAlignment = source.getHorizontalAlignment();
		verticalAlignment = source.getVerticalAlignment();
		orientation = source.getOrientation();
		wordWrap = source.isWordWrap();
		alignment.copyFrom(source.alignment);
		for (int side = TOP; side < borderStyles.length; side++) {
			borderStyles[side] = source.getBorder(side);
			borderColors[side] = source.getBorderColor(side);
		}
		pattern = source.getPattern();
		patternFG = source.getPatternFG();
		patternBG = source.getPatternBG();
		gradientStyle = source.gradientStyle;
		gradientVariant = source.gradientVariant;
		mergeCells = source.isMergeCells();
		locked = source.isLocked();
		hidden = source.isHidden();
	}

	// ---- the book and the fonts

	public BiffBook getBiffBook() {
		return book;
	}

	/** The shared state the format's fonts belong to. */
	public Sheet2 getContextType() {
		return context;
	}

	/** Lays the font settings over context. */
	public void applyTo(GraphicsContext context) {
		context.copyFrom(font);
		context.setColor(fontColor);
	}

	// ---- number format

	public NumberFormat getNumberFormat() {
		markSet(NUMBER);
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat format) {
		numberFormat = format;
		markSet(NUMBER);
	}

	/** The kind of values the number format shows (NumberFormat.getType). */
	public int getFormatType() {
		return numberFormat.getType();
	}

	// ---- font

	public FontFormat getFontFormat() {
		markSet(FONT);
		return font;
	}

	public String getFontName() {
		return font.name;
	}

	public void setFontName(String name) {
		font.name = name;
		markSet(FONT);
	}

	public int getFontCharSet() {
		return font.charset;
	}

	public void setFontCharSet(int charset) {
		font.charset = charset;
		markSet(FONT);
	}

	/** The font size in points. */
	public int getFontSize() {
		return font.size / 20;
	}

	/** Sets the font size in points, 1 to 409; any other size fails (code 2). */
	public void setFontSize(int points) throws XlsException {
		if (points < 1 || points > 409)
			throw new XlsException((short) 2);
		font.size = points * 20;
		markSet(FONT);
	}

	public boolean isFontBold() {
		return font.bold;
	}

	public void setFontBold(boolean bold) {
		font.bold = bold;
		markSet(FONT);
	}

	public boolean isFontItalic() {
		return font.italic;
	}

	public void setFontItalic(boolean italic) {
		font.italic = italic;
		markSet(FONT);
	}

	public boolean isFontStrikeout() {
		return font.strikeout;
	}

	public void setFontStrikeout(boolean strikeout) {
		font.strikeout = strikeout;
		markSet(FONT);
	}

	public boolean isFontShadow() {
		return font.shadow;
	}

	public void setFontShadow(boolean shadow) {
		font.shadow = shadow;
		markSet(FONT);
	}

	public boolean isFontOutline() {
		return font.outline;
	}

	public void setFontOutline(boolean outline) {
		font.outline = outline;
		markSet(FONT);
	}

	public boolean isFontSubscript() {
		return font.subscript;
	}

	/** Subscript and superscript exclude each other. */
	public void setFontSubscript(boolean subscript) {
		font.subscript = subscript;
		if (subscript)
			font.superscript = false;
		markSet(FONT);
	}

	public boolean isFontSuperscript() {
		return font.superscript;
	}

	public void setFontSuperscript(boolean superscript) {
		font.superscript = superscript;
		if (superscript)
			font.subscript = false;
		markSet(FONT);
	}

	public ColorRecord getFontColor() {
		return fontColor;
	}

	public void setFontColor(RGBColor color) {
		fontColor = toRecord(color);
		markSet(FONT);
	}

	// ---- alignment

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/** 0 general to 6 centre across the cells; any other code fails (code 2). */
	public void setHorizontalAlignment(short alignment) throws XlsException {
		if (alignment < 0 || alignment > 6)
			throw new XlsException((short) 2);
		horizontalAlignment = alignment;
		markSet(ALIGNMENT);
	}

	public short getVerticalAlignment() {
		return verticalAlignment;
	}

	/** 0 top to 3 justify; any other code fails (code 2). */
	public void setVerticalAlignment(short alignment) throws XlsException {
		if (alignment < 0 || alignment > 3)
			throw new XlsException((short) 2);
		verticalAlignment = alignment;
		markSet(ALIGNMENT);
	}

	public short getOrientation() {
		return orientation;
	}

	/** The turn of the text in degrees, -90 to 90, or 91 for text written top to bottom. */
	public void setOrientation(short orientation) throws XlsException {
		if (orientation != 91 && (orientation < -90 || orientation > 90))
			throw new XlsException((short) 2);
		this.orientation = orientation;
		markSet(ALIGNMENT);
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wrap) {
		wordWrap = wrap;
		markSet(ALIGNMENT);
	}

	public AlignmentFormat getAlignmentFormat() {
		markSet(ALIGNMENT);
		return alignment;
	}

	public boolean isMergeCells() {
		return mergeCells;
	}

	public void setMergeCells(boolean merge) {
		mergeCells = merge;
		markSet(MERGE);
	}

	// ---- borders

	public short getBorder(int side) {
		return borderStyles[side];
	}

	/** The line style of a side, 0 none to 13 slanted dash-dot; any other style fails (code 2). */
	public void setBorder(int side, short style) throws XlsException {
		if (style < 0 || style > 13)
			throw new XlsException((short) 2);
		borderStyles[side] = style;
		markSet(BORDER);
	}

	/** The color of a side as 0xRRGGBB. */
	public int getBorderColor(int side) {
		return borderColors[side];
	}

	public void setBorderColor(int side, RGBColor color) {
		borderColors[side] = color.getPixel();
		markSet(BORDER);
	}

	public short getTopBorder() {
		return getBorder(TOP);
	}

	public void setTopBorder(short style) throws XlsException {
		setBorder(TOP, style);
	}

	public int getTopBorderColor() {
		return getBorderColor(TOP);
	}

	public void setTopBorderColor(RGBColor color) {
		setBorderColor(TOP, color);
	}

	public short getBottomBorder() {
		return getBorder(BOTTOM);
	}

	public void setBottomBorder(short style) throws XlsException {
		setBorder(BOTTOM, style);
	}

	public int getBottomBorderColor() {
		return getBorderColor(BOTTOM);
	}

	public void setBottomBorderColor(RGBColor color) {
		setBorderColor(BOTTOM, color);
	}

	public short getLeftBorder() {
		return getBorder(LEFT);
	}

	public void setLeftBorder(short style) throws XlsException {
		setBorder(LEFT, style);
	}

	public int getLeftBorderColor() {
		return getBorderColor(LEFT);
	}

	public void setLeftBorderColor(RGBColor color) {
		setBorderColor(LEFT, color);
	}

	public short getRightBorder() {
		return getBorder(RIGHT);
	}

	public void setRightBorder(short style) throws XlsException {
		setBorder(RIGHT, style);
	}

	public int getRightBorderColor() {
		return getBorderColor(RIGHT);
	}

	public void setRightBorderColor(RGBColor color) {
		setBorderColor(RIGHT, color);
	}

	public short getHorizontalInsideBorder() {
		return getBorder(INSIDE_HORIZONTAL);
	}

	public void setHorizontalInsideBorder(short style) throws XlsException {
		setBorder(INSIDE_HORIZONTAL, style);
	}

	public int getHorizontalInsideBorderColor() {
		return getBorderColor(INSIDE_HORIZONTAL);
	}

	public void setHorizontalInsideBorderColor(RGBColor color) {
		setBorderColor(INSIDE_HORIZONTAL, color);
	}

	public short getVerticalInsideBorder() {
		return getBorder(INSIDE_VERTICAL);
	}

	public void setVerticalInsideBorder(short style) throws XlsException {
		setBorder(INSIDE_VERTICAL, style);
	}

	public int getVerticalInsideBorderColor() {
		return getBorderColor(INSIDE_VERTICAL);
	}

	public void setVerticalInsideBorderColor(RGBColor color) {
		setBorderColor(INSIDE_VERTICAL, color);
	}

	// ---- fill

	public short getPattern() {
		return pattern;
	}

	/** The fill pattern: 0 none, 1 solid, the shadings after it, 0x33 a gradient of the two colors. */
	public void setPattern(short pattern) {
		this.pattern = pattern;
		markSet(PATTERN);
	}

	public ColorRecord getPatternFG() {
		return patternFG;
	}

	public void setPatternFG(RGBColor color) {
		patternFG = toRecord(color);
		markSet(PATTERN);
	}

	public ColorRecord getPatternBG() {
		return patternBG;
	}

	public void setPatternBG(RGBColor color) {
		patternBG = toRecord(color);
		markSet(PATTERN);
	}

	// ---- protection

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		markSet(PROTECTION);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		markSet(PROTECTION);
	}

	// ---- a cell format of the book (XF)

	/** A format with every setting of the cell format xf, the groups it carries set. */
	public static StyleFormat of(CellFormat xf) {
		StyleFormat format = new StyleFormat();
		format.loadFrom(xf);
		return format;
	}

	/** Takes every setting of the cell format xf; the groups it carries for itself count as set. */
	public void loadFrom(CellFormat xf) {
		if (xf.styleInfo != null) {
			font = new FontFormat(xf.styleInfo);
			if (xf.styleInfo.getForeground() != null)
				fontColor = toRecord(xf.styleInfo.getForeground());
		}
		if (xf.getNumberFormat() != null)
			numberFormat = xf.getNumberFormat();
		horizontalAlignment = xf.getValueType();
		verticalAlignment = xf.fontIndex;
		orientation = xf.orientation;
		wordWrap = xf.wrapText;
		alignment.setIndent(xf.getValueExtra());
		alignment.setShrinkToFit(xf.shrinkToFit);
		com.selnotia.draw.BorderSet b = xf.extraProps;
		if (b != null) {
			borderStyles[TOP] = (short) b.topStyle;
			borderStyles[BOTTOM] = (short) b.bottomStyle;
			borderStyles[LEFT] = (short) b.leftStyle;
			borderStyles[RIGHT] = (short) b.rightStyle;
			borderColors[TOP] = b.topColor.getPixel();
			borderColors[BOTTOM] = b.bottomColor.getPixel();
			borderColors[LEFT] = b.leftColor.getPixel();
			borderColors[RIGHT] = b.rightColor.getPixel();
		}
		pattern = xf.borderStyle;
		patternFG = xf.getStartColor();
		patternBG = xf.getEndColor();
		gradientStyle = xf.gradientName;
		gradientVariant = xf.gradientType;
		mergeCells = xf.merged;
		locked = xf.locked;
		hidden = xf.hidden;
		// the groups xf carries for itself (as applyTo marks them) count as set
		setMask = (xf.applyFont ? FONT : 0) | (xf.applyNumberFormat ? NUMBER : 0) | (xf.applyAlignment ? ALIGNMENT : 0)
				| (xf.applyBorder ? BORDER : 0) | (xf.applyFill ? PATTERN : 0) | (xf.applyProtection ? PROTECTION : 0) | MERGE;
	}

	/**
	 * Writes the settings that are set onto the cell format xf, and marks each group written as
	 * applied by it.
	 */
	public void applyTo(CellFormat xf) {
		if (isSet(FONT)) {
			GraphicsContext f = new GraphicsContext(context);
			f.copyFrom(font);
			f.setForeground(new RGBColor(fontColor.getIndex(), fontColor.getRgb()));
			xf.setFont(book != null ? book.intern(f) : f);
			xf.applyFont = true;
		}
		if (isSet(NUMBER)) {
			xf.setNumberFormat(numberFormat);
			xf.applyNumberFormat = true;
		}
		if (isSet(ALIGNMENT)) {
			xf.setHorizontal(horizontalAlignment);
			xf.fontIndex = verticalAlignment;
			xf.orientation = orientation;
			xf.wrapText = wordWrap;
			xf.setIndent(alignment.getIndent());
			xf.shrinkToFit = alignment.isShrinkToFit();
			xf.applyAlignment = true;
		}
		if (isSet(BORDER)) {
			com.selnotia.draw.BorderSet b = xf.extraProps;
			if (b == null)
				xf.extraProps = b = new com.selnotia.draw.BorderSet();
			b.topStyle = getBorder(TOP);
			b.bottomStyle = getBorder(BOTTOM);
			b.leftStyle = getBorder(LEFT);
			b.rightStyle = getBorder(RIGHT);
			b.topColor = CellFormat.color(toRecord(new RGBColor(getBorderColor(TOP))));
			b.bottomColor = CellFormat.color(toRecord(new RGBColor(getBorderColor(BOTTOM))));
			b.leftColor = CellFormat.color(toRecord(new RGBColor(getBorderColor(LEFT))));
			b.rightColor = CellFormat.color(toRecord(new RGBColor(getBorderColor(RIGHT))));
			xf.applyBorder = true;
		}
		if (isSet(PATTERN)) {
			xf.setFill(getPattern(), getPatternFG(), getPatternBG());
			xf.gradientName = gradientStyle;
			xf.gradientType = gradientVariant;
			xf.applyFill = true;
		}
		if (isSet(MERGE))
			xf.merged = mergeCells;
		if (isSet(PROTECTION)) {
			xf.locked = locked;
			xf.hidden = hidden;
			xf.applyProtection = true;
		}
	}

	/** A color given as RGB, kept with the book's palette slot nearest it when there is a book. */
	protected ColorRecord toRecord(RGBColor color) {
		if (color instanceof ColorRecord)
			return (ColorRecord) color;
		int rgb = color.getPixel();
		// without a book, the slot of the standard palette nearest the color
		int index = (book != null ? book.getPalette() : new com.selnotia.graphics.Palette()).findColor(rgb, 8);
		return new ColorRecord(rgb, index);
	}
}
