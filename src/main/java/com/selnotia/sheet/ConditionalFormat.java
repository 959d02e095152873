package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.FormatCondition;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.formula.AddinState;
import com.selnotia.util.MatrixCell;

/**
 * A condition of a conditional format of a sheet, as the sheet model keeps it: the condition the
 * file readers and writers know (type, operator, formulas, the format while it holds), made for a
 * sheet. The readers of XLSX and SpreadsheetML files give it its format as a differential format;
 * the model tests it for each cell of its ranges (matches) and puts its format over the cell's
 * (apply).
 */
public class ConditionalFormat extends FormatCondition {

	/** The differential format read for the condition; null when it was given as a cell format. */
	private TableStyleEntry format;
	/** The text a text condition looks for. */
	private String text;

	public ConditionalFormat(SheetModel sheet) {
		super(sheet.getBook());
		this.sheet = sheet;
	}

	/** The condition as one of the sheet: c itself when it is one, else a copy of it. */
	public static ConditionalFormat of(SheetModel sheet, FormatCondition c) {
		if (c instanceof ConditionalFormat)
			return (ConditionalFormat) c;
		ConditionalFormat f = new ConditionalFormat(sheet);
		f.setType(c.getType());
		f.setOperator(c.getOperator());
		f.operand1 = c.operand1;
		f.operand2 = c.operand2;
		f.priority = c.priority;
		f.stopIfTrue = c.stopIfTrue;
		f.setCellFormat(c.getCellFormat());
		return f;
	}

	/** The condition on a copy of its sheet, its formulas copied with the sheet's (context). */
	public ConditionalFormat copyFor(SheetModel to, com.selnotia.biff.CopyContext context) {
		ConditionalFormat f = of(to, this.copy());
		f.operand1 = operand1 == null ? null : new Operand(operand1.expression.withState(context));
		f.operand2 = operand2 == null ? null : new Operand(operand2.expression.withState(context));
		f.colorScale = colorScale;
		f.format = format;
		f.text = text;
		f.dataBar = dataBar;
		f.iconSet = iconSet;
		return f;
	}

	public static ConditionalFormat[] of(SheetModel sheet, FormatCondition[] list) {
		if (list == null)
			return null;
		if (list instanceof ConditionalFormat[])
			return (ConditionalFormat[]) list;
		ConditionalFormat[] r = new ConditionalFormat[list.length];
		for (int i = 0; i < list.length; i++)
			r[i] = of(sheet, list[i]);
		return r;
	}

	/** The data bar and icon set of a condition of those types; null until asked for. */
	private DataBarRule dataBar;
	private IconSetRule iconSet;

	/** The colour scale of a condition of type colour scale, as the package readers fill it. */
	public ColorScaleRule colorScale() {
		return new ColorScaleRule(getColorScale());
	}

	/** The data bar of the condition, made when first asked for. */
	public DataBarRule dataBar() {
		if (dataBar == null)
			dataBar = new DataBarRule();
		return dataBar;
	}

	/** The icon set of the condition, made when first asked for. */
	public IconSetRule iconSet() {
		if (iconSet == null)
			iconSet = new IconSetRule();
		return iconSet;
	}

	// ---- the parts of the condition's format, as the SpreadsheetML writer reads them

	public boolean hasFontFormat() {
		return getCellFormat().applyFont && getCellFormat().styleInfo != null;
	}

	public boolean hasFontColor() {
		return hasFontFormat() && getCellFormat().styleInfo.getForeground() != null;
	}

	public RGBColor getFontColor() {
		return getCellFormat().styleInfo.getForeground();
	}

	public boolean isBold() {
		return hasFontFormat() && getCellFormat().styleInfo.bold;
	}

	public boolean isItalic() {
		return hasFontFormat() && getCellFormat().styleInfo.italic;
	}

	/** The underline style of the font: 0 none, 1 single, 2 double. */
	public int getUnderline() {
		return hasFontFormat() && getCellFormat().styleInfo.underline
				? Math.max(1, getCellFormat().styleInfo.underlineStyle) : 0;
	}

	public boolean isStrikeout() {
		return hasFontFormat() && getCellFormat().styleInfo.strikeout;
	}

	public boolean hasPatternFormat() {
		return getCellFormat().applyFill;
	}

	public byte getPattern() {
		return getCellFormat().borderStyle;
	}

	public boolean hasBackgroundColor() {
		return hasPatternFormat() && getCellFormat().fillColor != null;
	}

	public RGBColor getBackgroundColor() {
		return getCellFormat().fillColor;
	}

	public RGBColor getPatternColor() {
		return getCellFormat().borderColor;
	}

	public boolean hasBorderFormat() {
		return getCellFormat().applyBorder;
	}

	public boolean hasTopBorder() {
		return hasBorderFormat() && getBorders().topStyle != 0;
	}

	public boolean hasLeftBorder() {
		return hasBorderFormat() && getBorders().leftStyle != 0;
	}

	public boolean hasBottomBorder() {
		return hasBorderFormat() && getBorders().bottomStyle != 0;
	}

	public boolean hasRightBorder() {
		return hasBorderFormat() && getBorders().rightStyle != 0;
	}

	public com.selnotia.draw.BorderSet getBorders() {
		return getCellFormat().extraProps;
	}

	/** The data bar of the condition, or null when it has none. */
	public DataBarRule getDataBar() {
		return dataBar;
	}

	/** The icon set of the condition, or null when it has none. */
	public IconSetRule getIconSet() {
		return iconSet;
	}

	public TableStyleEntry getFormat() {
		return format;
	}

	/**
	 * Gives the condition a differential format: the parts it sets become the condition's cell
	 * format (font, fill, borders, number format), with the flags that say which parts apply.
	 */
	public void setFormat(TableStyleEntry dxf) {
		format = dxf;
		CellFormat f = new CellFormat();
		if (dxf != null) {
			if (dxf.fontSet || dxf.boldSet || dxf.italicSet || dxf.underlineSet || dxf.strikeSet || dxf.colorSet) {
				GraphicsContext font = new GraphicsContext();
				font.bold = dxf.boldSet && dxf.bold;
				font.italic = dxf.italicSet && dxf.italic;
				font.underline = dxf.underlineSet && dxf.underline != 0;
				font.underlineStyle = dxf.underlineSet ? dxf.underline : 0;
				font.strikeout = dxf.strikeSet && dxf.strike;
				if (dxf.colorSet && dxf.fontColor != null)
					font.setForeground(color(dxf.fontColor));
				f.styleInfo = font;
				f.applyFont = true;
			}
			if (dxf.fillSet || dxf.patternSet || dxf.fgColorSet || dxf.bgColorSet) {
				f.borderStyle = dxf.patternSet ? dxf.pattern : (byte) 1;
				if (dxf.fgColor != null)
					f.fillColor = color(dxf.fgColor);
				if (dxf.bgColor != null)
					f.borderColor = color(dxf.bgColor);
				f.applyFill = true;
			}
			if (dxf.borderSet) {
				TableStyleEntry.Borders b = dxf.getBorderInfo();
				f.extraProps.leftStyle = dxf.leftSet ? b.leftStyle : 0;
				f.extraProps.rightStyle = dxf.rightSet ? b.rightStyle : 0;
				f.extraProps.topStyle = dxf.topSet ? b.topStyle : 0;
				f.extraProps.bottomStyle = dxf.bottomSet ? b.bottomStyle : 0;
				if (b.leftColor != null)
					f.extraProps.leftColor = color(b.leftColor);
				if (b.rightColor != null)
					f.extraProps.rightColor = color(b.rightColor);
				if (b.topColor != null)
					f.extraProps.topColor = color(b.topColor);
				if (b.bottomColor != null)
					f.extraProps.bottomColor = color(b.bottomColor);
				f.applyBorder = true;
			}
			if (dxf.numFmtSet && dxf.numFmt != null) {
				f.numberFormat = dxf.numFmt;
				f.border = dxf.numFmt;
				f.applyNumberFormat = true;
			}
		}
		setCellFormat(f);
	}

	private static RGBColor color(ColorRecord c) {
		return new RGBColor(c.getColorValue(), c.getRgb());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * True when the condition holds for the cell at row, col (cell null when it is empty): the
	 * cell's value compared by the operator with the condition's values (type 1), or the
	 * condition's formula true for the cell (type 2). Colour scales change no format here.
	 */
	public boolean matches(Cell cell, int row, int col) {
		switch (getType()) {
		case 1: {
			MatrixCell v1 = value(operand1, row, col);
			if (v1 == null)
				return false;
			MatrixCell v = cell != null ? cell : new MatrixCell();
			int c1 = compare(v, v1);
			switch (getOperator()) {
			case 1:
			case 2: {
				MatrixCell v2 = value(operand2, row, col);
				if (v2 == null)
					return false;
				int c2 = compare(v, v2);
				boolean in = c1 >= 0 && c2 <= 0 || c1 <= 0 && c2 >= 0;
				return getOperator() == 1 ? in : !in;
			}
			case 3:
				return c1 == 0;
			case 4:
				return c1 != 0;
			case 5:
				return c1 > 0;
			case 6:
				return c1 < 0;
			case 7:
				return c1 >= 0;
			case 8:
				return c1 <= 0;
			default:
				return false;
			}
		}
		case 2: {
			MatrixCell v1 = value(operand1, row, col);
			if (v1 == null || v1.isError())
				return false;
			if (v1.isText())
				return false;
			return v1.isTrue() || v1.isNumber() && v1.getNumber() != 0;
		}
		default:
			return false;
		}
	}

	/** The value of a formula of the condition for the cell at row, col; null when there is none. */
	private MatrixCell value(Operand op, int row, int col) {
		if (op == null || !(op.expression instanceof AddinState))
			return null;
		Object r = book.getTokenVisitor().evaluate((AddinState) op.expression, sheet, row, col, true);
		return r instanceof MatrixCell ? (MatrixCell) r : null;
	}

	/** Numbers (empty as 0) come before texts, texts compare without case, then booleans. */
	private static int compare(MatrixCell a, MatrixCell b) {
		int ka = kind(a), kb = kind(b);
		if (ka != kb)
			return ka < kb ? -1 : 1;
		if (ka == 0)
			return Double.compare(a.isEmpty() ? 0 : a.getNumber(), b.isEmpty() ? 0 : b.getNumber());
		if (ka == 1)
			return String.valueOf(a.text).compareToIgnoreCase(String.valueOf(b.text));
		return Double.compare(a.getNumber(), b.getNumber());
	}

	private static int kind(MatrixCell v) {
		if (v.isText())
			return 1;
		if (v.isBoolean())
			return 2;
		if (v.isError())
			return 3;
		return 0;
	}

	/**
	 * Puts the condition's format over target, a copy of the cell's own format: the parts of
	 * it that apply (font styles and colour, fill, borders, number format) replace the cell's.
	 */
	public void apply(CellFormat target) {
		CellFormat f = getCellFormat();
		if (f.applyFont && f.styleInfo != null) {
			GraphicsContext font = new GraphicsContext();
			if (target.styleInfo != null) {
				font.copyFrom(target.styleInfo);
				font.setForeground(target.styleInfo.getForeground());
			}
			font.bold |= f.styleInfo.bold;
			font.italic |= f.styleInfo.italic;
			if (f.styleInfo.underline) {
				font.underline = true;
				font.underlineStyle = f.styleInfo.underlineStyle;
			}
			font.strikeout |= f.styleInfo.strikeout;
			// the painters read the font's colour; a condition that sets none keeps the cell's
			ColorRecord color = com.selnotia.j.CellFormat.record(f.styleInfo.getForeground());
			if ((format == null || format.colorSet) && !color.isAuto()) {
				font.setForeground(f.styleInfo.getForeground());
				font.setColor(color);
			}
			target.styleInfo = font;
		}
		if (f.applyFill) {
			target.borderStyle = f.borderStyle;
			target.fillColor = f.fillColor;
			target.borderColor = f.borderColor;
		}
		if (f.applyBorder)
			target.extraProps.copyFrom(f.extraProps);
		if (f.applyNumberFormat && f.border != null) {
			target.border = f.border;
			if (f.numberFormat != null)
				target.numberFormat = f.numberFormat;
		}
	}
}
