package com.selnotia.j;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.StyleFormat;
import com.selnotia.core.BookException;
import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelItem;
import com.selnotia.core.PropertyException;
import com.selnotia.core.ProtectionFormat;
import com.selnotia.core.ValueCopy;
import com.selnotia.core.ValueObject;
import com.selnotia.draw.FontFormat;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.NumberFormat;
import com.selnotia.util.XlsException;

/**
 * The base of the formats the engine reads from ranges of cells and writes to them
 * (RangeFormatWriter): a cell format as the API edits it (StyleFormat), so that the format of a
 * range is what RangeStyle shows.
 *
 * Each setting is a field that counts on its own. A field counts (is selected) when it is read
 * from cells or set; a field read from cells whose values differ is mixed. Only the fields that
 * count and are not mixed are written when the format is applied. The fields are numbered: 1 to
 * 8 and 41 to 43 the font, 9 to 12 the alignment (cell flags), 13 to 15 the fill, 16 the number
 * format, 17 and 44 the indent and the shrinking of the text. The font and the number format are
 * kept here; the other groups are the subclass's.
 */
public abstract class FormatBase extends StyleFormat implements ValueCopy {

	public static final FormatFields.Kind FONT_NAME = new FormatFields.Kind("fontName");
	public static final FormatFields.Kind FONT_SIZE = new FormatFields.Kind("fontSize");
	public static final FormatFields.Kind FONT_BOLD = new FormatFields.Kind("bold");
	public static final FormatFields.Kind FONT_ITALIC = new FormatFields.Kind("italic");
	public static final FormatFields.Kind FONT_UNDERLINE = new FormatFields.Kind("underline");
	public static final FormatFields.Kind FONT_STRIKEOUT = new FormatFields.Kind("strikeout");
	public static final FormatFields.Kind FONT_COLOR = new FormatFields.Kind("fontColor");
	public static final FormatFields.Kind FONT_SCRIPT = new FormatFields.Kind("script");
	public static final FormatFields.Kind FONT_OUTLINE = new FormatFields.Kind("outline");
	public static final FormatFields.Kind FONT_SHADOW = new FormatFields.Kind("shadow");
	public static final FormatFields.Kind FONT_CHARSET = new FormatFields.Kind("charset");
	public static final FormatFields.Kind NUMBER_FORMAT = new FormatFields.Kind("numberFormat");
	public static final FormatFields.Kind INDENT = new FormatFields.Kind("indent");
	public static final FormatFields.Kind SHRINK = new FormatFields.Kind("shrinkToFit");

	/** The font fields of a format: which count, which are mixed. */
	protected static class FontState extends ModelItem {

		FontState(Object owner) {
			super(owner);
		}

		FontState(FontState pattern, CopyInfo copyInfo) {
			super(pattern, copyInfo);
		}

		@Override
		public Instantiable newInstance(CopyInfo copyInfo) {
			return new FontState(this, copyInfo);
		}

		@Override
		protected Tag[] getKinds() {
			return new Tag[] { FONT_NAME, FONT_SIZE, FONT_BOLD, FONT_ITALIC, FONT_UNDERLINE, FONT_STRIKEOUT,
					FONT_COLOR, FONT_SCRIPT, FONT_OUTLINE, FONT_SHADOW, FONT_CHARSET };
		}

		void set(FormatFields.Field field) {
			select(field);
		}
	}

	/** The number format field of a format. */
	protected static class NumberState extends ModelItem {

		NumberState(Object owner) {
			super(owner);
		}

		NumberState(NumberState pattern, CopyInfo copyInfo) {
			super(pattern, copyInfo);
		}

		@Override
		public Instantiable newInstance(CopyInfo copyInfo) {
			return new NumberState(this, copyInfo);
		}

		@Override
		protected Tag[] getKinds() {
			return new Tag[] { NUMBER_FORMAT };
		}

		void set(FormatFields.Field field) {
			select(field);
		}
	}

	/** The font of the format, whose underline counts once it is set. */
	protected class FontValues extends FontFormat {

		FontValues() {
		}

		FontValues(FontProperties source) {
			super(source);
		}

		@Override
		public void setUnderline(FontFormat.Underline kind) {
			super.setUnderline(kind);
			if (fontState != null)
				fontState.set(FONT_UNDERLINE);
		}
	}

	/** The number format of the format, which counts once its code is set. */
	protected class NumberValue extends NumberFormat {

		NumberValue(String code) {
			super(0, false);
			if (code != null)
				setFormatCode(code);
		}

		@Override
		public void setFormatString(String code) throws XlsException {
			super.setFormatString(code);
			if (numberState != null)
				numberState.set(NUMBER_FORMAT);
		}
	}

	protected FontState fontState;
	protected NumberState numberState;
	private boolean changed;
	/** The cell the format was read at. */
	private com.selnotia.biff.CellRecord anchorCell;

	protected FormatBase() {
		fontState = new FontState(this);
		numberState = new NumberState(this);
		font = new FontValues();
		numberFormat = new NumberValue(null);
	}

	/** A copy of source, made for the copy context. */
	protected FormatBase(FormatBase source, CopyContext context) {
		copy(source, context);
	}

	// ---- the groups of the subclass

	public abstract CellFormatFlags getCellFormatFlags();

	protected abstract PatternFormat getPatternFormat();

	public abstract ProtectionFormat getProtectionFormat();

	/** Some cell flag (alignment, merging, cell state) has a value. */
	public abstract boolean hasCellFlags();

	protected abstract ValueCopy createCopy(CopyContext c);

	public ValueCopy copyValue(CopyContext c) {
		return createCopy(c);
	}

	// ---- the fields by number

	protected FormatFields.Field getField(short sid) throws PropertyException {
		switch (sid) {
		case 1:
			return FONT_NAME;
		case 2:
			return FONT_SIZE;
		case 3:
			return FONT_BOLD;
		case 4:
			return FONT_ITALIC;
		case 5:
			return FONT_UNDERLINE;
		case 6:
			return FONT_STRIKEOUT;
		case 7:
			return FONT_COLOR;
		case 8:
			return FONT_SCRIPT;
		case 9:
			return CellFormatFlags.HORIZONTAL;
		case 10:
			return CellFormatFlags.WRAP;
		case 11:
			return CellFormatFlags.VERTICAL;
		case 12:
			return CellFormatFlags.ORIENTATION;
		case 13:
			return PatternFormat.PATTERN;
		case 14:
			return PatternFormat.FOREGROUND;
		case 15:
			return PatternFormat.BACKGROUND;
		case 16:
			return NUMBER_FORMAT;
		case 17:
			return INDENT;
		case 41:
			return FONT_OUTLINE;
		case 42:
			return FONT_SHADOW;
		case 43:
			return FONT_CHARSET;
		case 44:
			return SHRINK;
		default:
			throw new PropertyException();
		}
	}

	protected FormatGroup getGroup(short sid) {
		switch (sid) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 41:
		case 42:
		case 43:
			return fontState;
		case 9:
		case 10:
		case 11:
		case 12:
			return getCellFormatFlags();
		case 13:
		case 14:
		case 15:
			return getPatternFormat();
		case 16:
			return numberState;
		case 17:
		case 44:
			return (FormatGroup) getAlignmentFormat();
		default:
			return null;
		}
	}

	/** The field of number sid counts and has one value. */
	public boolean isFieldSet(short sid) {
		FormatGroup group = getGroup(sid);
		try {
			return group != null && group.hasValue(getField(sid));
		} catch (PropertyException e) {
			return false;
		}
	}

	public boolean hasFont() {
		return fontState.hasAnySet();
	}

	public boolean hasNumberFormat() {
		return numberState.hasAnySet();
	}

	/** Some fill field has a value. */
	public boolean hasLayout() {
		return getPatternFormat().hasLayout();
	}

	@Override
	public boolean isSet(int group) {
		switch (group) {
		case FONT:
			return hasFont();
		case NUMBER:
			return hasNumberFormat();
		case ALIGNMENT:
			return hasCellFlags() || ((FormatGroup) getAlignmentFormat()).hasAnySet();
		case PATTERN:
			return hasLayout();
		default:
			return super.isSet(group);
		}
	}

	// ---- the whole format

	/** Every field counts (all), or none does. */
	public void setAllFields(boolean all) {
		fontState.setAllFlags(all);
		numberState.setAllFlags(all);
	}

	/** No field counts, and the values are the defaults. */
	public void clearAll() {
		fontState.reset();
		numberState.reset();
		font = new FontValues();
		fontColor = new ColorRecord(true);
		numberFormat = new NumberValue(null);
		gradientStyle = gradientVariant = 0;
		changed = false;
		anchorCell = null;
	}

	/** Keeps only the fields that have a value. */
	public void commitAll() {
		fontState.commit();
		numberState.commit();
	}

	/** Before the format is applied: subscript and superscript exclude each other, the font has a color. */
	public void prepare() {
		if (font.subscript && font.superscript)
			font.subscript = false;
		if (fontColor == null)
			fontColor = new ColorRecord(true);
		font.setColor(fontColor);
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public void useAllFormat() {
		setAllFields(true);
	}

	@Override
	public void resetFormat() {
		clearAll();
	}

	public int compare(ValueObject obj, CopyContext cinfo) {
		if (!(obj instanceof FormatBase))
			return 1;
		FormatBase other = (FormatBase) obj;
		if (fontState.compare(other.fontState, cinfo) != 0 || numberState.compare(other.numberState, cinfo) != 0)
			return 1;
		if (font.compare(other.font) != 0 || !colorOf(fontColor).sameAs(colorOf(other.fontColor)))
			return 1;
		if (!numberFormat.getFormatString().equals(other.numberFormat.getFormatString()))
			return 1;
		return gradientStyle == other.gradientStyle && gradientVariant == other.gradientVariant ? 0 : 1;
	}

	protected void copyFrom(ValueObject copyFrom, CopyContext c) {
		FormatBase from = (FormatBase) copyFrom;
		numberState = (NumberState) from.numberState.copyGroup(c);
		font = new FontValues(from.font);
		font.setUnderline(from.font.getUnderline());
		fontState = (FontState) from.fontState.copyGroup(c);
		fontColor = from.fontColor;
		numberFormat = new NumberValue(from.numberFormat.getFormatString());
		gradientStyle = from.gradientStyle;
		gradientVariant = from.gradientVariant;
		changed = from.changed;
		anchorCell = from.anchorCell;
	}

	/** Takes the settings of source: all of them from a format like this one, else the groups it has set. */
	@Override
	public void copy(StyleFormat source, CopyInfo info) {
		if (source instanceof FormatBase) {
			copyFrom((FormatBase) source, info instanceof CopyContext ? (CopyContext) info : new CopyContext());
			return;
		}
		if (source.isSet(FONT)) {
			loadFontValues(source.getFontFormat(), source.getFontColor());
			fontState.setAllFlags(true);
		}
		if (source.isSet(NUMBER)) {
			numberFormat = new NumberValue(source.getNumberFormat().getFormatString());
			numberState.setAllFlags(true);
		}
		if (source.isSet(ALIGNMENT)) {
			CellFormatFlags flags = getCellFormatFlags();
			flags.setHorizontal(source.getHorizontalAlignment());
			flags.setVertical(source.getVerticalAlignment());
			flags.setWrap(source.isWordWrap());
			flags.setOrientation(source.getOrientation());
			getAlignmentFormat().setIndent(source.getAlignmentFormat().getIndent());
			getAlignmentFormat().setShrinkToFit(source.getAlignmentFormat().isShrinkToFit());
		}
		if (source.isSet(PATTERN)) {
			PatternFormat pattern = getPatternFormat();
			pattern.setPattern(source.getPattern());
			pattern.setForeground(source.getPatternFG());
			pattern.setBackground(source.getPatternBG());
			gradientStyle = source.gradientStyle;
			gradientVariant = source.gradientVariant;
		}
		changed = true;
	}

	// ---- font

	private void loadFontValues(FontProperties f, ColorRecord color) {
		font = new FontValues(f);
		fontColor = color != null ? color : new ColorRecord(true);
		font.setColor(fontColor);
	}

	/** Takes the font of a cell (and of the runs of its rich text) as the values of the font fields. */
	public void loadFont(FontProperties f, ParagraphMarks marks) throws BookException {
		loadFontValues(f, f.getColor());
		if (marks != null)
			for (int i = 0; i < marks.runCount(); i++)
				mergeFontValues(marks.fontAt(i));
	}

	/**
	 * Takes the font of the characters start to end of a cell's text: the run the first of them
	 * is in gives the values, the runs up to the last mark the fields they differ in as mixed.
	 * Only the font fields count afterwards.
	 */
	public void loadFontAt(FontProperties f, ParagraphMarks marks, int start, int end) throws BookException {
		fontState.setAllFlags(true);
		if (marks == null || marks.runCount() == 0) {
			loadFontValues(f, f.getColor());
			return;
		}
		int first = marks.runAt(start);
		int last = marks.runAt(Math.max(start, end));
		FontProperties runFont = first >= 0 ? marks.fontAt(first) : null;
		if (runFont == null)
			runFont = f;
		loadFontValues(runFont, runFont.getColor());
		for (int i = first + 1; i <= last; i++)
			mergeFontValues(marks.fontAt(i));
	}

	/** Marks the font fields mixed in which a cell's font (or a run of its rich text) differs. */
	public void mergeFont(FontProperties f, ParagraphMarks marks) throws BookException {
		mergeFontValues(f);
		if (marks != null)
			for (int i = 0; i < marks.runCount(); i++)
				mergeFontValues(marks.fontAt(i));
	}

	private void mergeFontValues(FontProperties f) {
		if (f == null)
			return;
		if (!font.name.equals(f.name))
			fontState.setUniform(FONT_NAME, false);
		if (font.size != f.size)
			fontState.setUniform(FONT_SIZE, false);
		if (font.bold != f.bold)
			fontState.setUniform(FONT_BOLD, false);
		if (font.italic != f.italic)
			fontState.setUniform(FONT_ITALIC, false);
		if (font.underline != f.underline || font.underlineStyle != f.underlineStyle)
			fontState.setUniform(FONT_UNDERLINE, false);
		if (font.strikeout != f.strikeout)
			fontState.setUniform(FONT_STRIKEOUT, false);
		if (!colorOf(fontColor).sameAs(colorOf(f.getColor())))
			fontState.setUniform(FONT_COLOR, false);
		if (font.subscript != f.subscript || font.superscript != f.superscript)
			fontState.setUniform(FONT_SCRIPT, false);
		if (font.outline != f.outline)
			fontState.setUniform(FONT_OUTLINE, false);
		if (font.shadow != f.shadow)
			fontState.setUniform(FONT_SHADOW, false);
		if (font.charset != f.charset)
			fontState.setUniform(FONT_CHARSET, false);
	}

	private static ColorRecord colorOf(ColorRecord c) {
		return c != null ? c : new ColorRecord(true);
	}

	/** Writes the font fields that have a value into target. */
	public void prepareFont(FontProperties target) {
		if (fontState.hasValue(FONT_NAME))
			target.name = font.name;
		if (fontState.hasValue(FONT_SIZE))
			target.size = font.size;
		if (fontState.hasValue(FONT_BOLD))
			target.bold = font.bold;
		if (fontState.hasValue(FONT_ITALIC))
			target.italic = font.italic;
		if (fontState.hasValue(FONT_UNDERLINE)) {
			target.underline = font.underline;
			target.underlineStyle = font.underlineStyle;
		}
		if (fontState.hasValue(FONT_STRIKEOUT))
			target.strikeout = font.strikeout;
		if (fontState.hasValue(FONT_COLOR)) {
			target.setColor(fontColor);
			if (target instanceof GraphicsContext)
				((GraphicsContext) target).setForeground(new RGBColor(fontColor.getIndex(), fontColor.getRgb()));
		}
		if (fontState.hasValue(FONT_SCRIPT)) {
			target.subscript = font.subscript;
			target.superscript = font.superscript;
		}
		if (fontState.hasValue(FONT_OUTLINE))
			target.outline = font.outline;
		if (fontState.hasValue(FONT_SHADOW))
			target.shadow = font.shadow;
		if (fontState.hasValue(FONT_CHARSET))
			target.charset = font.charset;
	}

	/** Lays the font fields that have a value over context. */
	@Override
	public void applyTo(GraphicsContext context) {
		prepareFont(context);
	}

	@Override
	public FontFormat getFontFormat() {
		return font;
	}

	@Override
	public void setFontName(String name) {
		super.setFontName(name);
		fontState.set(FONT_NAME);
	}

	@Override
	public void setFontCharSet(int charset) {
		super.setFontCharSet(charset);
		fontState.set(FONT_CHARSET);
	}

	@Override
	public void setFontSize(int points) throws XlsException {
		super.setFontSize(points);
		fontState.set(FONT_SIZE);
	}

	@Override
	public void setFontBold(boolean bold) {
		super.setFontBold(bold);
		fontState.set(FONT_BOLD);
	}

	@Override
	public void setFontItalic(boolean italic) {
		super.setFontItalic(italic);
		fontState.set(FONT_ITALIC);
	}

	@Override
	public void setFontStrikeout(boolean strikeout) {
		super.setFontStrikeout(strikeout);
		fontState.set(FONT_STRIKEOUT);
	}

	@Override
	public void setFontShadow(boolean shadow) {
		super.setFontShadow(shadow);
		fontState.set(FONT_SHADOW);
	}

	@Override
	public void setFontOutline(boolean outline) {
		super.setFontOutline(outline);
		fontState.set(FONT_OUTLINE);
	}

	@Override
	public void setFontSubscript(boolean subscript) {
		super.setFontSubscript(subscript);
		fontState.set(FONT_SCRIPT);
	}

	@Override
	public void setFontSuperscript(boolean superscript) {
		super.setFontSuperscript(superscript);
		fontState.set(FONT_SCRIPT);
	}

	@Override
	public void setFontColor(RGBColor color) {
		fontColor = toRecord(color);
		font.setColor(fontColor);
		fontState.set(FONT_COLOR);
	}

	// ---- number format

	/** Takes the number format of a cell as the value of the number format field. */
	public void loadNumberFormat(NumberFormat format) throws BookException {
		numberFormat = new NumberValue(format != null ? format.getFormatString() : null);
	}

	/** Marks the number format mixed when a cell's differs. */
	public void mergeNumberFormat(NumberFormat format) throws BookException {
		String code = format != null ? format.getFormatString() : "General";
		if (!code.equals(numberFormat.getFormatString()))
			numberState.setUniform(NUMBER_FORMAT, false);
	}

	/** Keeps the cell the format was read at. */
	public void loadCell(com.selnotia.biff.CellRecord cell) {
		anchorCell = cell;
	}

	@Override
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	@Override
	public void setNumberFormat(NumberFormat format) {
		numberFormat = new NumberValue(format != null ? format.getFormatString() : null);
		numberState.set(NUMBER_FORMAT);
	}

	/** The kind of values the number format shows; a General format read at a text cell shows text. */
	@Override
	public int getFormatType() {
		int type = numberFormat.getType();
		if (type == 0 && anchorCell != null && anchorCell.isString())
			return 8;
		return type;
	}

	// ---- alignment

	/** Takes the alignment of a cell as the values of the alignment fields. */
	public void loadAlignment(short horizontal, boolean wrap, short orientation, short vertical, int indent)
			throws BookException {
		CellFormatFlags flags = getCellFormatFlags();
		flags.setHorizontal(horizontal);
		flags.setWrap(wrap);
		flags.setOrientation(orientation);
		flags.setVertical(vertical);
		getAlignmentFormat().setIndent(indent);
	}

	/** Marks the alignment fields mixed in which a cell differs. */
	public void mergeAlignment(short horizontal, boolean wrap, short orientation, short vertical, int indent)
			throws BookException {
		CellFormatFlags flags = getCellFormatFlags();
		if (flags.getHorizontal() != horizontal)
			flags.setUniform(CellFormatFlags.HORIZONTAL, false);
		if (flags.isWrap() != wrap)
			flags.setUniform(CellFormatFlags.WRAP, false);
		if (flags.getOrientation() != orientation)
			flags.setUniform(CellFormatFlags.ORIENTATION, false);
		if (flags.getVertical() != vertical)
			flags.setUniform(CellFormatFlags.VERTICAL, false);
		if (getAlignmentFormat().getIndent() != indent)
			((FormatGroup) getAlignmentFormat()).setUniform(INDENT, false);
	}

	/** The horizontal alignment. */
	public short getAlignment() {
		return getCellFormatFlags().getHorizontal();
	}

	public boolean getWrapText() {
		return getCellFormatFlags().isWrap();
	}

	public int getIndent() {
		return getAlignmentFormat().getIndent();
	}

	@Override
	public short getHorizontalAlignment() {
		return getAlignment();
	}

	/** 0 general to 7 distributed; any other code fails (code 2). */
	@Override
	public void setHorizontalAlignment(short alignment) throws XlsException {
		if (alignment < 0 || alignment > 7)
			throw new XlsException((short) 2);
		getCellFormatFlags().setHorizontal(alignment);
	}

	@Override
	public short getVerticalAlignment() {
		return getCellFormatFlags().getVertical();
	}

	/** 0 top to 4 distributed; any other code fails (code 2). */
	@Override
	public void setVerticalAlignment(short alignment) throws XlsException {
		if (alignment < 0 || alignment > 4)
			throw new XlsException((short) 2);
		getCellFormatFlags().setVertical(alignment);
	}

	@Override
	public short getOrientation() {
		return getCellFormatFlags().getOrientation();
	}

	@Override
	public void setOrientation(short orientation) throws XlsException {
		if (orientation != 91 && (orientation < -90 || orientation > 90))
			throw new XlsException((short) 2);
		getCellFormatFlags().setOrientation(orientation);
	}

	@Override
	public boolean isWordWrap() {
		return getWrapText();
	}

	@Override
	public void setWordWrap(boolean wrap) {
		getCellFormatFlags().setWrap(wrap);
	}

	// ---- fill

	/** Takes the fill of a cell as the values of the fill fields. */
	public void loadLayout(short type, ColorRecord foreground, ColorRecord background) throws BookException {
		PatternFormat pattern = getPatternFormat();
		pattern.setPattern(type);
		pattern.setForeground(foreground);
		pattern.setBackground(background);
	}

	/** Marks the fill fields mixed in which a cell differs. */
	public void mergeLayout(short type, ColorRecord foreground, ColorRecord background) throws BookException {
		PatternFormat pattern = getPatternFormat();
		if (pattern.getPattern() != type)
			pattern.setUniform(PatternFormat.PATTERN, false);
		if (!colorOf(pattern.getForeground()).sameAs(colorOf(foreground)))
			pattern.setUniform(PatternFormat.FOREGROUND, false);
		if (!colorOf(pattern.getBackground()).sameAs(colorOf(background)))
			pattern.setUniform(PatternFormat.BACKGROUND, false);
	}

	public short getLayoutType() {
		return getPatternFormat().getPattern();
	}

	public ColorRecord getLayoutWidth() {
		return getPatternFormat().getForeground();
	}

	public ColorRecord getLayoutHeight() {
		return getPatternFormat().getBackground();
	}

	@Override
	public short getPattern() {
		return getLayoutType();
	}

	/** A pattern other than the gradient (51) drops the gradient's shading. */
	@Override
	public void setPattern(short s) {
		getPatternFormat().setPattern(s);
		if (s != 51)
			gradientStyle = gradientVariant = 0;
	}

	@Override
	public ColorRecord getPatternFG() {
		return getLayoutWidth();
	}

	@Override
	public void setPatternFG(RGBColor color) {
		getPatternFormat().setForeground(toRecord(color));
	}

	@Override
	public ColorRecord getPatternBG() {
		return getLayoutHeight();
	}

	@Override
	public void setPatternBG(RGBColor color) {
		getPatternFormat().setBackground(toRecord(color));
	}

	/** A color given as RGB, with the palette slot of the format's book nearest it. */
	@Override
	protected ColorRecord toRecord(RGBColor color) {
		if (color instanceof ColorRecord)
			return (ColorRecord) color;
		int rgb = color.getPixel();
		com.selnotia.biff.BiffBook book = getBiffBook();
		int index = book != null && book.getPalette() != null ? book.getPalette().findColor(rgb, 8) : 8;
		return new ColorRecord(rgb, index);
	}
}
