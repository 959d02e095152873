package com.selnotia.biff.chart;

import com.selnotia.biff.XlsWriter;
import com.selnotia.biff.style.StyleRecord;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.TextBuffer;

/**
 * A differential format by its parts, each value null when the part leaves it unset: number
 * format, font, alignment, borders, fill and protection. It is written as the differential format
 * record it stands for (StyleRecord).
 */
public class ChartStyle {
	public static class NumberFormat {
		public com.selnotia.util.FormatWriter format;
	}

	public static class Effects {
		public Boolean italic;
		public Boolean strikeout;
	}

	public static class FontStyle {
		/** The font size in twentieths of a point. */
		public Integer sizeTwips;
		public final Effects effects = new Effects();
		public Boolean bold;
		public Integer underline;
		public Boolean outline;
		public Boolean shadow;
	}

	public static class Font {
		public String name;
		public final FontStyle style = new FontStyle();
		public RGBColor color;
	}

	public static class Alignment {
		public Short horizontal;
		public Boolean wrap;
		public Short vertical;
		public Short rotation;
		public Integer indent;
		public Boolean shrink;
		public Boolean justifyLastLine;
		public Short readingOrder;
		public Integer relativeIndent;
	}

	public static class Border {
		public Integer leftStyle, rightStyle, topStyle, bottomStyle, diagonalStyle;
		public RGBColor leftColor, rightColor, topColor, bottomColor, diagonalColor;
		public Boolean diagonalUp, diagonalDown;
	}

	public static class Fill {
		public Integer pattern;
		public RGBColor foreground;
		public RGBColor background;
	}

	public static class Protection {
		public Boolean locked;
		public Boolean hidden;
	}

	public final NumberFormat numberFormat = new NumberFormat();
	public final Font font = new Font();
	public final Alignment alignment = new Alignment();
	public final Border border = new Border();
	public final Fill fill = new Fill();
	public final Protection protection = new Protection();

	/** The record of the format: its parts where they are set. */
	public StyleRecord toRecord() {
		StyleRecord r = new StyleRecord();
		r.formatRecord.format = numberFormat.format;
		r.namedStyle.name = font.name != null ? new TextBuffer(font.name) : null;
		r.namedStyle.color = font.color;
		r.namedStyle.format.sizeTwips = font.style.sizeTwips;
		r.namedStyle.format.protection.locked = font.style.effects.italic;
		r.namedStyle.format.protection.hidden = font.style.effects.strikeout;
		r.namedStyle.format.bold = font.style.bold;
		r.namedStyle.format.underline = font.style.underline;
		r.cellFlags.fontIndex = alignment.horizontal;
		r.cellFlags.wrapFlag = alignment.wrap;
		r.cellFlags.alignment = alignment.vertical;
		r.cellFlags.shrinkFlag = alignment.justifyLastLine;
		r.cellFlags.indent = alignment.rotation;
		r.cellFlags.borderSpacing = alignment.relativeIndent == null ? alignment.indent : null;
		r.cellFlags.justifyFlag = alignment.shrink;
		r.cellFlags.textDirection = alignment.readingOrder;
		r.cellFlags.extraValue = alignment.relativeIndent;
		r.borderFormat.leftStyle = border.leftStyle;
		r.borderFormat.rightStyle = border.rightStyle;
		r.borderFormat.topStyle = border.topStyle;
		r.borderFormat.bottomStyle = border.bottomStyle;
		r.borderFormat.leftColor = border.leftColor;
		r.borderFormat.rightColor = border.rightColor;
		r.borderFormat.topColor = border.topColor;
		r.borderFormat.bottomColor = border.bottomColor;
		r.borderFormat.diagonalColor = border.diagonalColor;
		r.borderFormat.diagonalStyle = border.diagonalStyle;
		r.borderFormat.flagG = border.diagonalDown;
		r.borderFormat.flagH = border.diagonalUp;
		r.shading.pattern = fill.pattern;
		r.shading.foreColor = fill.foreground;
		r.shading.backColor = fill.background;
		r.flagsRecord.first = protection.locked;
		r.flagsRecord.second = protection.hidden;
		return r;
	}

	public void writeTo(XlsWriter out) throws Exception {
		toRecord().write(out);
	}
}
