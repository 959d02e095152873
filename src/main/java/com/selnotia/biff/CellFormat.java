package com.selnotia.biff;

import com.selnotia.graphics.Palette;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.IndexedItem;
import com.selnotia.util.SharedRef;
import com.selnotia.picture.PictureData;

/**
 * Represents colors and fonts to render a workbook's sheet with.
 *
 */
public class CellFormat extends IndexedItem implements SharedRef
{
	private short valueType;

	private int valueExtra;

	/** The number format of the cells, as the sheet model shows their values. */
	public com.selnotia.util.NumberFormat numberFormat;

	public short fontIndex;
	/** The indent of the text, in steps of one character; the vertical alignment (0 top, 1 center, 2 bottom). */
	public int indent, alignment;
	/** Text settings beyond the alignment (rotation, shrinking): the reading order counts only when set. */
	public int flags;
	/** The reading order of the text. */
	public Direction direction = Direction.CONTEXT;

	/** A reading order: by the text (0), left to right (1), right to left (2). */
	public static final class Direction {
		public static final Direction CONTEXT = new Direction((byte) 0), LEFT_TO_RIGHT = new Direction((byte) 1),
				RIGHT_TO_LEFT = new Direction((byte) 2);
		private final byte value;

		private Direction(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	public com.selnotia.util.NumberFormat getNumberFormat() {
		return numberFormat;
	}

	/** The code of the number format, as a user types it. */
	public String getFormatCode() {
		return numberFormat != null ? numberFormat.toString() : "General";
	}
	public short orientation;

	public short hAlign;

	public boolean wrapText;

	public com.selnotia.draw.BorderSet extraProps;

	public boolean frozen;

	public boolean hidden;

	public boolean merged;

	/** The text is shrunk to fit the cell's width. */
	public boolean shrinkToFit;

	/**
	 * The shading style of a gradient fill (pattern 51), from 1; 0 for a fill that is no gradient.
	 * The fill's two colors are the gradient's.
	 */
	public int gradientName;

	/** The variant of the gradient's shading style, from 1. */
	public int gradientType;

	/** The last line of justified or distributed text is aligned too (justifyLastLine). */
	public boolean justifyLast;

	/**
	 * The validation the format carries (a rule and its text, one of the book's anchor items),
	 * as a range format reads and writes it; null for none.
	 */
	public com.selnotia.sheet.CellAnchorItem validation;

	boolean calcFlag;

	private boolean customFlag;

	CellFormat parentFormat;

	public boolean hiddenRow;

	public boolean pivotButton;

	public boolean applyNumberFormat;

	public boolean applyFont;

	public boolean applyAlignment;

	public boolean applyBorder;

	public boolean applyFill;

	public boolean applyProtection;

	public byte borderStyle;

	public com.selnotia.draw.RGBColor fillColor = new com.selnotia.draw.RGBColor(
		0);

	public com.selnotia.draw.RGBColor borderColor = new com.selnotia.draw.RGBColor(
		0);

	public com.selnotia.draw.GraphicsContext styleInfo;

	public CellFormat linkedFormat;

	public FormatWriter border;

	transient PictureData picture;

	public byte[] rawData = null;

	public boolean modified = false;

	public boolean readOnly = false;

	transient CellFormat wrapVariant;

	transient CellFormat unfrozenVariant;

	public int extraA;

	/**
	 * The groups of settings a format carries for itself rather than from its style, one bit per
	 * setting of the group (as the XF record's used-attribute bits and a range operation with a
	 * fixed format give them): font, alignment, border, fill, number format and protection.
	 */
	public int fontMask, alignMask, borderMask, fillMask, formatMask, protectMask;

	public int extraB;

	/**
	 * extraProps is always allocated, so copyValues and mergeFrom copy into it without a null
	 * check.
	 */
	public CellFormat()
	{
		this.extraProps = new com.selnotia.draw.BorderSet();
	}

	@Override
	public Copyable2 createEmpty(CopyInfo args)
	{
		return new CellFormat();
	}

	/**
	 * Returns 0 when equal and 1 otherwise, so it gives no ordering. fillPattern, indexHint,
	 * rawData, modified and readOnly are not compared.
	 */
	@Override
	public int compare(Constraint source, CopyInfo arg)
	{
		CopyContext context = (CopyContext) arg;
		CellFormat other = (CellFormat) source;

		boolean crossBook = false;
		// A null context is treated as a compare within one workbook.
		if (context != null && context.isCrossWorkbook())
		{
			crossBook = true;
		}

		// Across workbooks, linked formats are equal when both are null or when equals holds.
		// Within one workbook they are compared by reference below.
		boolean bLinkedEq = true;
		if (crossBook)
		{
			bLinkedEq = (linkedFormat == null && other.linkedFormat == null)
				? true
				: (linkedFormat != null && other.linkedFormat != null)
					? linkedFormat.equals(other.linkedFormat)
					: false;
		}

		// Within one workbook, shared parts are compared by reference and typeId is compared too.
		// Across workbooks, equals is used and typeId is left out.
		boolean bEqual = (crossBook) ? (java.util.Objects.equals(styleInfo, other.styleInfo)
			&& bLinkedEq && java.util.Objects.equals(border, other.border) && java.util.Objects
			.equals(picture, other.picture)) : (styleInfo == other.styleInfo
			&& linkedFormat == other.linkedFormat && border == other.border
			&& picture == other.picture && typeId == other.typeId);

		// The other's parentFormat is mapped through the copy info before the reference compare.
		bEqual = bEqual && (frozen == other.frozen)
			&& (this.hidden == other.hidden) && (this.merged == other.merged)
			&& (this.calcFlag == other.calcFlag)
			&& (this.customFlag == other.customFlag)
			&& (this.parentFormat == (RefFormatter
				.equalsNullSafe((SharedRef) other.parentFormat, arg)))
			&& (this.hiddenRow == other.hiddenRow)
			&& (this.pivotButton == other.pivotButton)
			&& (this.valueType == other.valueType)
			&& (this.valueExtra == other.valueExtra)
			&& (this.fontIndex == other.fontIndex) && (this.orientation == other.orientation)
			&& (this.hAlign == other.hAlign)
			&& (this.wrapText == other.wrapText)
			&& (this.applyNumberFormat == other.applyNumberFormat) && (this.applyFont == other.applyFont)
			&& (this.applyAlignment == other.applyAlignment)
			&& (this.applyBorder == other.applyBorder)
			&& (this.applyFill == other.applyFill)
			&& (this.applyProtection == other.applyProtection)
			&& (this.borderStyle == other.borderStyle);

		// Palette indexes can differ between workbooks, so colors are compared by what each
		// palette returns for its index.
		bEqual = bEqual
			&& ((crossBook) ? (context.getTargetBook().getPalette().paletteColor(fillColor
				.getIndex()) == context.getSourceBook().getPalette().paletteColor(other.fillColor
				.getIndex()))
				&& (context.getTargetBook().getPalette().paletteColor(borderColor
					.getIndex()) == context.getSourceBook().getPalette().paletteColor(other.borderColor
					.getIndex())) : fillColor.sameAs(other.fillColor) && borderColor
				.sameAs(other.borderColor)) && extraProps.sameAs(other.extraProps)
			&& this.extraA == other.extraA && this.extraB == other.extraB;

		bEqual = bEqual && this.shrinkToFit == other.shrinkToFit && this.gradientName == other.gradientName
			&& this.gradientType == other.gradientType;
		bEqual = bEqual && this.justifyLast == other.justifyLast && this.validation == other.validation;
		bEqual = bEqual && this.locked == other.locked;
		return (bEqual) ? 0 : 1;
	}

	@Override
	public void copyValues(Constraint source, CopyInfo arg)
	{
		CellFormat other = (CellFormat) source;
		// context is dereferenced below without a null check, so arg must be a non-null
		// CopyContext, unlike in compare.
		CopyContext context = (CopyContext) arg;

		styleInfo = other.styleInfo;
		linkedFormat = other.linkedFormat;
		border = other.border;
		picture = other.picture;
		typeId = other.typeId;

		borderStyle = other.borderStyle;

		extraA = other.extraA;
		extraB = other.extraB;
		// The color objects are shared with other, not duplicated.
		fillColor = other.fillColor;
		borderColor = other.borderColor;

		valueType = other.valueType;
		valueExtra = other.valueExtra;
		fontIndex = other.fontIndex;
		orientation = other.orientation;
		hAlign = other.hAlign;
		wrapText = other.wrapText;

		extraProps.copyFrom(other.extraProps);

		fillPattern = other.fillPattern;

		frozen = other.frozen;
		hidden = other.hidden;
		merged = other.merged;
		shrinkToFit = other.shrinkToFit;
		gradientName = other.gradientName;
		gradientType = other.gradientType;
		justifyLast = other.justifyLast;
		validation = other.validation;
		// the protection lock and the number format as the model keeps them
		locked = other.locked;
		numberFormat = other.numberFormat;
		fontMask = other.fontMask;
		alignMask = other.alignMask;
		borderMask = other.borderMask;
		fillMask = other.fillMask;
		formatMask = other.formatMask;
		protectMask = other.protectMask;
		extension = other.extension;
		calcFlag = other.calcFlag;
		customFlag = other.customFlag;
		indexHint = other.indexHint;

		// the style a format is based on is the book's own, shared as the parts above are: a copy
		// for each clone made every changed cell's format unlike every other (compare takes it by
		// reference), so the book kept a format for each cell
		this.parentFormat = (other.parentFormat != null) ? (context.isCrossWorkbook() ? (CellFormat) other.parentFormat
			.copyFor(arg) : other.parentFormat)
			: null;

		this.hiddenRow = other.hiddenRow;

		this.pivotButton = other.pivotButton;
		this.applyNumberFormat = other.applyNumberFormat;
		this.applyFont = other.applyFont;
		this.applyAlignment = other.applyAlignment;
		this.applyBorder = other.applyBorder;
		this.applyFill = other.applyFill;
		this.applyProtection = other.applyProtection;

		// Across workbooks, styles, borders and pictures are imported into the target workbook's
		// collections.
		if (context.isCrossWorkbook())
		{
			styleInfo = (com.selnotia.draw.GraphicsContext) context.getTargetBook().styles
				.importFrom(context.getSourceBook().styles, styleInfo, context);
			border = (FormatWriter) context.getTargetBook().borders.importFrom(context
				.getSourceBook().borders, border, context);
			if (border instanceof com.selnotia.util.NumberFormat)
				numberFormat = (com.selnotia.util.NumberFormat) border;
			picture = (PictureData) context.getTargetBook().pictures.importFrom(context.getSourceBook().pictures,
				picture, context);

			Palette targetPalette = context.getTargetBook().getPalette();
			Palette sourcePalette = context.getSourceBook().getPalette();

			// re-map palette colors that differ between the two workbooks
			int tempColor = sourcePalette.paletteColor(fillColor.getIndex());
			int fillColorIndex = targetPalette.paletteColor(fillColor
				.getIndex());
			// An index is kept when the target palette holds the source color at that index.
			// Otherwise the target index nearest to the source color is used. For example, if
			// index 10 is red in the source and blue in the target, the nearest index to red is
			// used.
			if (fillColorIndex != tempColor)
			{
				fillColor = new com.selnotia.draw.RGBColor(
					(byte) targetPalette
						.nearestIndex(tempColor, 1));
			}

			tempColor = sourcePalette.paletteColor(borderColor.getIndex());
			int borderColorIndex = targetPalette.paletteColor(borderColor
				.getIndex());
			if (borderColorIndex != tempColor)
			{
				borderColor = new com.selnotia.draw.RGBColor(
					(byte) targetPalette
						.nearestIndex(tempColor, 0));
			}
		}

		// The cached formats are cleared so nothing derived from the old values is reused.
		this.wrapVariant = null;
		this.unfrozenVariant = null;
	}

	public boolean isIndented()
	{
		return applyProtection;
	}

	public FormatWriter getBorder()
	{
		return border;
	}

	public short getAlignment()
	{
		return getHorizontalAlignment();
	}

	public com.selnotia.draw.RGBColor getFillColor()
	{
		return fillColor;
	}

	public com.selnotia.draw.RGBColor getBorderColor()
	{
		return borderColor;
	}

	public com.selnotia.draw.GraphicsContext getStyleInfo()
	{
		return styleInfo;
	}

	public com.selnotia.draw.BorderSet getExtra()
	{
		return extraProps;
	}

	public boolean isFrozen()
	{
		return frozen;
	}

	public boolean isHiddenRow()
	{
		return hiddenRow;
	}

	public boolean isWrapText()
	{
		return wrapText;
	}

	public short getKind()
	{
		return orientation;
	}

	public short getValueType()
	{
		return valueType;
	}

	public int getValueExtra()
	{
		return valueExtra;
	}

	public short getFontIndex()
	{
		return fontIndex;
	}

	/**
	 * A zero valueType is derived from orientation: 91 gives 2, a negative orientation gives 3, and
	 * any other non-zero orientation gives 1. When both are zero the result is 0.
	 */
	short resolveType()
	{
		short typeId = this.valueType;
		if (typeId == 0 && orientation != 0)
		{
			if (orientation == 91)
				typeId = 2;
			else if (orientation < 0)
				typeId = 3;
			else
				typeId = 1;
		}
		return typeId;
	}

	/**
	 * Numeric covers valueType 0, 1, 2, 6 or any negative value; date covers 2, 3 and 6, so 2 and
	 * 6 are both. Both tests need hiddenRow false and orientation 0.
	 */
	boolean isNumeric()
	{
		return !hiddenRow && orientation == 0
			&& (valueType <= 2 || valueType == 6);
	}

	boolean isDate()
	{
		return !hiddenRow
			&& orientation == 0
			&& (valueType == 2
				|| valueType == 3 || valueType == 6);
	}

	/**
	 * Each flag set in other takes over one group of its fields and becomes set here. Flags are
	 * never cleared, so when several formats are merged in turn, the last one to carry a flag wins
	 * that group.
	 */
	public void mergeFrom(CellFormat other)
	{
		if (other.applyNumberFormat)
		{
			this.applyNumberFormat = true;

			this.border = other.border;
			this.numberFormat = other.numberFormat;
			this.picture = other.picture;
			this.typeId = other.typeId;
		}

		if (other.applyFont)
		{
			this.applyFont = true;
			this.styleInfo = other.styleInfo;
		}

		if (other.applyAlignment)
		{
			this.applyAlignment = true;
			this.hiddenRow = other.hiddenRow;
			this.valueType = other.valueType;
			this.valueExtra = other.valueExtra;
			this.fontIndex = other.fontIndex;
			this.orientation = other.orientation;
			this.wrapText = other.wrapText;
			this.hAlign = other.hAlign;
			this.merged = other.merged;
			this.shrinkToFit = other.shrinkToFit;
		}

		if (other.applyBorder)
		{
			this.applyBorder = true;

			this.extraProps.copyFrom(other.extraProps);
		}

		if (other.applyFill)
		{
			this.applyFill = true;
			this.borderStyle = other.borderStyle;
			this.fillColor = other.fillColor;
			this.borderColor = other.borderColor;
			this.gradientName = other.gradientName;
			this.gradientType = other.gradientType;
		}

		if (other.applyProtection)
		{
			this.applyProtection = true;
			this.frozen = other.frozen;
			this.locked = other.locked;
			this.hidden = other.hidden;
		}
	}

	void assignBorder(FormatWriter se)
	{
		border = se;
	}

	public void setStyleInfo(com.selnotia.draw.GraphicsContext styleInfo)
	{
		this.styleInfo = styleInfo;
	}

	/**
	 * valueExtra survives only for types 1 and 3.
	 */
	public void setValueType(short valueType)
	{
		this.valueType = valueType;
		if (this.valueType != 1
			&& this.valueType != 3)
			this.valueExtra = 0;
	}

	/**
	 * A non-zero extra forces type 1 unless the type is already 1, 3 or 7. Order matters:
	 * setValueType(7) then setValueExtra(5) gives 7 and 5. The reverse gives 7 and 0, because
	 * setting type 7 clears the extra.
	 */
	public void setValueExtra(int valueExtra)
	{
		this.valueExtra = valueExtra;
		if (this.valueExtra != 0)
		{
			if (valueType != 1
				&& valueType != 3
				&& valueType != 7)
				this.valueType = 1;
		}
	}

	public void setPictureData(PictureData picture)
	{
		this.picture = picture;
	}

	/**
	 * borderStyle is narrowed to a byte, so 200 becomes -56.
	 */
	public void setBorderInfo(int borderStyle, com.selnotia.draw.RGBColor fillColor,
		com.selnotia.draw.RGBColor borderColor)
	{
		this.borderStyle = (byte) borderStyle;
		this.fillColor = fillColor;
		this.borderColor = borderColor;
	}

	public void setBorder(FormatWriter border)
	{
		this.border = border;
	}

	public PictureData getPictureData()
	{
		return picture;
	}

	/**
	 * The typeId argument goes to valueType, while the typeId field is set to 0 and linkedFormat
	 * is cleared. Color indexes are narrowed to bytes, and extraProps is reset to zeros and color
	 * 0.
	 */
	void init(com.selnotia.draw.GraphicsContext styleInfo,
		FormatWriter border, PictureData drawData, boolean frozen,
		boolean hidden, boolean calcFlag, boolean customFlag,
		int indexHint, CellFormat originRef, short typeId,
		int valueExtra, boolean hiddenRow, short fontIndex, short orientation,
		boolean wrapText, short hAlign, boolean applyNumberFormat, boolean applyFont,
		boolean applyAlignment, boolean applyBorder, boolean applyFill,
		boolean applyProtection, int borderStyle, int fillColorIndex,
		int borderColorIndex, boolean pivotButton)
	{

		this.styleInfo = styleInfo;
		this.linkedFormat = null;
		this.border = border;
		this.picture = drawData;
		this.typeId = 0;

		this.frozen = frozen;
		this.locked = frozen; // the lock as the model reads it (isLocked)
		this.hidden = hidden;
		this.calcFlag = calcFlag;
		this.customFlag = customFlag;
		this.indexHint = (short) indexHint;

		this.parentFormat = originRef;
		this.valueType = typeId;
		this.valueExtra = valueExtra;
		this.hiddenRow = hiddenRow;
		this.pivotButton = pivotButton;

		this.fontIndex = fontIndex;
		this.orientation = orientation;
		this.wrapText = wrapText;
		this.hAlign = hAlign;

		this.applyNumberFormat = applyNumberFormat;
		this.applyFont = applyFont;
		this.applyAlignment = applyAlignment;
		this.applyBorder = applyBorder;
		this.applyFill = applyFill;

		this.applyProtection = applyProtection;

		this.borderStyle = (byte) borderStyle;

		fillColor = new com.selnotia.draw.RGBColor((byte) fillColorIndex);
		borderColor = new com.selnotia.draw.RGBColor((byte) borderColorIndex);

		extraProps
			.set(0, 0, 0, 0, 0, new com.selnotia.draw.RGBColor(0),
			new com.selnotia.draw.RGBColor(0),
			new com.selnotia.draw.RGBColor(0), new com.selnotia.draw.RGBColor(
			0), new com.selnotia.draw.RGBColor(0), false, false);
	}

	@Override
	public void setUsedIndexFlag()
	{
		super.setUsedIndexFlag();
		// The self check keeps a format linked to itself from recursing without end.
		if (this.linkedFormat != null && this.linkedFormat != this)
			this.linkedFormat.setUsedIndexFlag();
	}

	void clearLocked()
	{
		locked = false;
	}

	/** The cells are locked on a protected sheet (the XF's locked bit, which frozen names too). */
	public boolean locked;

	public final boolean isLocked()
	{
		return locked;
	}

	public void setLocked()
	{
		locked = true;
	}

	void clearBusy()
	{
		busy = false;
	}

	boolean busy;

	final boolean isBusy()
	{
		return busy;
	}

	void setBusy()
	{
		busy = true;
	}

	boolean isCustomFlag()
	{
		return customFlag;
	}

	short fillPattern;

	short indexHint;

	short typeId;

	void setCustomFlag(boolean custom)
	{
		this.customFlag = custom;
	}

	/**
	 * A non-zero extraA or extraB also counts as modified, even when modified is false.
	 */
	boolean isModified()
	{
		return modified || extraA != 0 || extraB != 0;
	}

	/** The colour a gradient fill starts with: the fill's foreground. */
	public com.selnotia.format.ColorRecord getStartColor()
	{
		return colorRecord(fillColor);
	}

	/** The colour a gradient fill ends with: the fill's background. */
	public com.selnotia.format.ColorRecord getEndColor()
	{
		return colorRecord(borderColor);
	}

	private static com.selnotia.format.ColorRecord colorRecord(com.selnotia.draw.RGBColor c)
	{
		if (c instanceof com.selnotia.format.ColorRecord)
			return (com.selnotia.format.ColorRecord) c;
		return Palette.isPaletteIndex(c.getIndex()) ? new com.selnotia.format.ColorRecord(c.getIndex())
			: new com.selnotia.format.ColorRecord(c.getRGB(), c.getIndex());
	}

	/** The font of the cells. */
	public void setFont(com.selnotia.draw.GraphicsContext font)
	{
		styleInfo = font;
	}

	/**
	 * The number format of the cells: the one the sheet model shows their values with, and the one
	 * the file writers write.
	 */
	public void setNumberFormat(com.selnotia.util.NumberFormat format)
	{
		numberFormat = format;
		border = format;
	}

	/** An entry of the cells is kept as text, as typed with a leading apostrophe. */
	public boolean isQuotePrefix()
	{
		return customFlag;
	}

	public void setQuotePrefix(boolean quotePrefix)
	{
		customFlag = quotePrefix;
	}

	/** The format has been visited by a pass over a range (see isBusy). */
	public boolean isDirty()
	{
		return busy;
	}

	public void markDirty()
	{
		busy = true;
	}

	public void clearDirty()
	{
		busy = false;
	}

	/** The horizontal alignment: 0 general, 1 left, 2 center, 3 right, 4 fill, 5 justify, 6 across the selection, 7 distributed. */
	public short getHorizontalAlignment()
	{
		return getValueType();
	}

	/** Text of the cells may run on into empty cells to their right (general, left, centred or across the selection). */
	public boolean canOverflowRight()
	{
		short h = getHorizontalAlignment();
		return !wrapText && (h == 0 || h == 1 || h == 2 || h == 6);
	}

	/** Text of the cells may run on into empty cells to their left (right aligned or centred). */
	public boolean canOverflowLeft()
	{
		short h = getHorizontalAlignment();
		return !wrapText && (h == 3 || h == 2 || h == 6);
	}

	/** The horizontal alignment of the cells (the value type of the format, see getValueType). */
	public void setHorizontal(short alignment)
	{
		setValueType(alignment);
	}

	public void setHorizontalAlignment(short alignment)
	{
		setValueType(alignment);
	}

	/** The indent of the cells' text, in steps of three spaces. */
	public void setIndent(int indent)
	{
		setValueExtra(indent);
	}

	/** Sets the fill: its pattern code and its foreground and background colors. */
	public void setFill(int pattern, com.selnotia.format.ColorRecord foreground, com.selnotia.format.ColorRecord background)
	{
		setBorderInfo(pattern, color(foreground), color(background));
	}

	/** A color as the formats keep it: its palette index and its RGB value, and whether it was given as RGB; black for null. */
	public static com.selnotia.draw.RGBColor color(com.selnotia.format.ColorRecord c)
	{
		return c == null ? new com.selnotia.draw.RGBColor(0) : c;
	}

	/** The format extension of the format (XFEXT), as the model keeps it; null for none. */
	public com.selnotia.sheet.FormatExtension extension;

	/**
	 * Sets all the values of the format, as the model makes the formats of a new book: the font,
	 * the number format and the format extension first, then the values of init.
	 */
	public void init(com.selnotia.draw.GraphicsContext font, FormatWriter numberFormat,
		com.selnotia.sheet.FormatExtension extension, boolean frozen, boolean hidden, boolean calcFlag,
		boolean customFlag, int indexHint, CellFormat originRef, short typeId, int valueExtra,
		boolean hiddenRow, short fontIndex, short orientation, boolean wrapText, short hAlign, boolean applyNumberFormat,
		boolean applyFont, boolean applyAlignment, boolean applyBorder, boolean applyFill, boolean applyProtection,
		int borderStyle, int fillColorIndex, int borderColorIndex, boolean pivotButton)
	{
		init(font, numberFormat, (PictureData) null, frozen, hidden, calcFlag, customFlag, indexHint, originRef,
			typeId, valueExtra, hiddenRow, fontIndex, orientation, wrapText, hAlign, applyNumberFormat, applyFont, applyAlignment, applyBorder,
			applyFill, applyProtection, borderStyle, fillColorIndex, borderColorIndex, pivotButton);
		if (numberFormat instanceof com.selnotia.util.NumberFormat)
			this.numberFormat = (com.selnotia.util.NumberFormat) numberFormat;
		this.extension = extension;
	}

	/** The format is the record of a style (a style XF), not of cells. */
	public void setStyleRecord(boolean style)
	{
		calcFlag = style;
	}

	public boolean isStyleRecord()
	{
		return calcFlag;
	}

	/** The style the format is based on. */
	public void setParent(CellFormat parent)
	{
		parentFormat = parent;
	}

	public CellFormat getParent()
	{
		return parentFormat;
	}

	/** A part of the format (its font, its number format) as a pass over the book marks it used. */
	public static final class Ref
	{
		private final Object target;

		Ref(Object target)
		{
			this.target = target;
		}

		/** The part is in use: a compaction of the book keeps it. */
		public void setUsed()
		{
			if (target instanceof com.selnotia.util.IndexElement)
				((com.selnotia.util.IndexElement) target).setUsedIndexFlag();
		}
	}

	public Ref getFontRef()
	{
		return new Ref(styleInfo);
	}

	public Ref getNumberFormatRef()
	{
		return new Ref(numberFormat != null ? numberFormat : border);
	}

	/** The format is based on a style of the book. */
	public boolean hasParentStyle()
	{
		return parentFormat != null;
	}

	/** The book shares the format from now on: it is locked against changes in place. */
	public void attach()
	{
		setLocked();
	}

	/** The book no longer shares the format. */
	public void detach()
	{
		locked = false;
	}

	/** Takes the values of source, of the same book (its styles). */
	public void copy(CellFormat source, com.selnotia.core.BookContext styles)
	{
		copyValues(source, new CopyContext());
	}

	/** A copy of the format for the same book (its styles or its format pool). */
	public CellFormat clone(com.selnotia.core.BookContext styles) {
		return cloneFor(new CopyContext());
	}

	public CellFormat clone(com.selnotia.sheet.FormatPool pool) {
		return cloneFor(new CopyContext());
	}

	/** A copy of the format for the copy operation; across books its font, number format and colours are taken into the target book. */
	public CellFormat cloneFor(CopyInfo context) {
		CellFormat c = new CellFormat();
		c.copyValues(this, context instanceof CopyContext ? context : new CopyContext());
		return c;
	}

	// ---- the names the sheet model uses

	/** The format was given to whole columns or rows (their own format), not only to cells. */
	public boolean selected;

	/** The parent style of the format, and the kind of its number format, as the model reads them. */
	public final StyleRef styleRef = new StyleRef();

	/** The parent style of a format, and the kind of its number format (8 for text, whose entries stay as typed). */
	public final class StyleRef
	{
		public short getIndex()
		{
			return (short) (numberFormat != null ? numberFormat.getType() : 0);
		}

		public CellFormat getFormat()
		{
			return parentFormat;
		}
	}

	/** What is told when a cell of this format changes while the book records its changes. */
	public interface Listener
	{
		void onCellChanged(Object context, Object cell);
	}

	/** The default listener: the format a changed cell shows is in use. */
	public final Listener listener = new Listener()
	{
		public void onCellChanged(Object context, Object cell)
		{
			setUsedIndexFlag();
		}
	};

	public boolean hasQuotePrefix()
	{
		return isQuotePrefix();
	}

	/** The format is in use (a line or cell shows it), so a save keeps it. */
	public void setUsed()
	{
		setUsedIndexFlag();
	}

	/** Takes over what other sets (see mergeFrom). */
	public void merge(CellFormat other)
	{
		mergeFrom(other);
	}

	/** The number format of the cells, under the names the SpreadsheetML reader uses. */
	public com.selnotia.util.NumberFormat getFormat()
	{
		return numberFormat;
	}

	public void setFormat(com.selnotia.util.NumberFormat format)
	{
		setNumberFormat(format);
	}

	/**
	 * The format carries no settings of its own: no group of settings is used rather than taken
	 * from its style.
	 */
	public boolean isDefault()
	{
		return !applyNumberFormat && !applyFont && !applyAlignment && !applyBorder && !applyFill && !applyProtection && (fontMask | alignMask
			| borderMask | fillMask | formatMask | protectMask) == 0;
	}

	/** The format may be compared again by the next pass over a range (its mark is cleared). */
	public void release()
	{
		clearDirty();
	}

	public boolean isQuotePrefixed()
	{
		return isQuotePrefix();
	}
}
