package com.selnotia.ooxml;

import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;

/**
 * A cell format (an xf of a styles part) as the streaming workbook reader fills it: a cell format
 * of the model whose settings are first given under the reader's names (the apply flags, the
 * alignment, the borders, the quote prefix...) and then laid into the format by applyFields.
 */
public class CellFormat extends com.selnotia.biff.CellFormat {

	/** A color the xf gives its font instead of the font's own. */
	public static final class ColorSetting {
		private ColorRecord color;

		public void setColor(ColorRecord color) {
			this.color = color;
		}

		public ColorRecord getColor() {
			return color;
		}
	}

	/** The vertical alignment: 0 top, 1 center, 2 bottom, 3 justify, 4 distributed. */
	public short verticalAlignment = 2;
	/** The turn of the text in degrees (-90 to 90), or 255 for text written top to bottom. */
	public short rotation;
	/** The text is shrunk to fit the cell (non-zero). */
	public short shrinkToFit;
	/** The cell's text keeps a leading apostrophe. */
	public boolean quotePrefix;
	/** The groups of settings the xf gives itself rather than taking from its style. */
	public boolean numberFormatSet, fontSet, fillSet, borderSet, alignmentSet, protectionSet;
	/** The color the xf gives its font, when it gives one. */
	public final ColorSetting fontColor = new ColorSetting();
	/** The borders of the xf. */
	public final com.selnotia.j.CellBorders border = new com.selnotia.j.CellBorders();

	public CellFormat() {
	}

	/** The xf's font (a font of the book). */
	public void setFont(FontProperties font) {
		if (font instanceof com.selnotia.draw.GraphicsContext) {
			setFont((com.selnotia.draw.GraphicsContext) font);
		} else {
			com.selnotia.draw.GraphicsContext context = new com.selnotia.draw.GraphicsContext();
			context.copyFrom(font);
			setFont(context);
		}
	}

	/** The xf's borders start from b. */
	public void setBorder(com.selnotia.draw.BorderSet b) {
		if (b != null)
			border.read(b);
	}

	/** Lays the settings given under the reader's names into the format. */
	public void applyFields() {
		fontIndex = verticalAlignment;
		orientation = rotation;
		super.shrinkToFit = shrinkToFit != 0;
		setQuotePrefix(quotePrefix);
		if (extraProps == null)
			extraProps = new com.selnotia.draw.BorderSet();
		border.write(extraProps);
		applyNumberFormat = numberFormatSet;
		applyFont = fontSet;
		applyAlignment = alignmentSet;
		applyBorder = borderSet;
		applyFill = fillSet;
		applyProtection = protectionSet;
		if (fontColor.getColor() != null && styleInfo != null) {
			com.selnotia.draw.GraphicsContext font = new com.selnotia.draw.GraphicsContext();
			font.copyFrom(styleInfo);
			font.setColor(fontColor.getColor());
			font.setForeground(new com.selnotia.draw.RGBColor(fontColor.getColor().getIndex(), fontColor.getColor().getRgb()));
			setFont(font);
		}
	}
}
