package com.selnotia.biff;

import com.selnotia.draw.FontFormat;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.FormatWriter;

import java.util.BitSet;
import java.util.EnumMap;

/**
 * A cell format of a book as one record: its number format, font, alignment, borders, fill and
 * options, with the attributes the record gives itself rather than leaving them to its style.
 * The attributes are numbered: 2 emphasis, 3 outline, 4 the pattern flag, 5 the locked-cells
 * flag, 6 the font color, 13 the fill pattern, 14 the foreground, 15 the background, 32 the
 * clipping and 33 the style option. Setting a value gives its attribute; resolve gives those of
 * the font as it was changed directly.
 */
public class XfRecord {

	/** A border line: its style (0 none to 13) and color. */
	public static final class Line {
		private final int style;
		private final RGBColor color;

		Line(int style, RGBColor color) {
			this.style = style;
			this.color = color;
		}

		public int getStyle() {
			return style;
		}

		public RGBColor getColor() {
			return color;
		}
	}

	/** The borders of the record: the lines of the sides it gives. */
	public static final class Borders {
		private final EnumMap<BorderSide, Line> lines = new EnumMap<BorderSide, Line>(BorderSide.class);
		private boolean modified;

		private Line line(BorderSide side) {
			Line l = lines.get(side);
			return l != null ? l : new Line(0, new RGBColor(0));
		}

		public void setStyle(BorderSide side, short style) {
			lines.put(side, new Line(style, line(side).getColor()));
			modified = true;
		}

		public void setColor(BorderSide side, RGBColor color) {
			lines.put(side, new Line(line(side).getStyle(), color));
			modified = true;
		}

		/** Whether the record gives the line of side. */
		public boolean isSet(BorderSide side) {
			return lines.containsKey(side);
		}

		public boolean isModified() {
			return modified;
		}

		/** The line of side, no line when the record gives none. */
		public Line getLine(BorderSide side) {
			return line(side);
		}

		/** The RGB of the color of the line of side. */
		public int getColor(BorderSide side) {
			return line(side).getColor().getRGB();
		}
	}

	private final BiffBook book;
	private boolean isNew;
	private boolean visible;
	private boolean lockedCells;
	private boolean patterned;
	private FormatWriter numberFormat;
	private final FontFormat font = new FontFormat();
	private RGBColor fontColor;
	private final XfAlignment alignment = new XfAlignment();
	private final Borders borders = new Borders();
	private short borderStyle;
	private RGBColor foreground, background, explicitForeground, explicitBackground;
	private final XfOptions options = new XfOptions();
	private final BitSet attributes = new BitSet();

	public XfRecord(BiffBook book) {
		this.book = book;
	}

	public BiffBook getBook() {
		return book;
	}

	/** The record is made for a format the book doesn't hold yet. */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean hasAttribute(short attribute) {
		return attributes.get(attribute);
	}

	private void give(int attribute) {
		attributes.set(attribute);
	}

	/**
	 * Gives the attributes of the font as it was changed directly: its size, emphasis, outline and
	 * color.
	 */
	public void resolve() {
		if (font.getSize() > 0)
			font.mark(FormatKeys.SIZE);
		if (font.isEmphasis())
			give(2);
		if (font.isOutline())
			give(3);
		if (font.getColor() != null) {
			fontColor = new RGBColor(font.getColor().getIndex(), font.getColor().getRgb());
			give(6);
		}
		if (options.isClippedGiven())
			give(32);
		if (options.isStyledGiven())
			give(33);
	}

	// ---- number format

	public boolean hasNumberFormat() {
		return numberFormat != null;
	}

	public FormatWriter getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(FormatWriter format) {
		numberFormat = format;
	}

	// ---- font

	public FontFormat getFontFormat() {
		return font;
	}

	public boolean hasFont() {
		return font.isSet(FormatKeys.SIZE) || attributes.get(2) || attributes.get(3) || attributes.get(4)
				|| attributes.get(5) || attributes.get(6);
	}

	public boolean isOutline() {
		return font.isOutline();
	}

	public boolean isEmphasis() {
		return font.isEmphasis();
	}

	public RGBColor getFontColor() {
		return fontColor;
	}

	public boolean isLockedCells() {
		return lockedCells;
	}

	public void setLockedCells(boolean lockedCells) {
		this.lockedCells = lockedCells;
		give(5);
	}

	public boolean isPatterned() {
		return patterned;
	}

	public void setPatterned(boolean patterned) {
		this.patterned = patterned;
		give(4);
	}

	// ---- alignment and borders

	public XfAlignment getAlignment() {
		return alignment;
	}

	public boolean hasAlignment() {
		return alignment.isModified();
	}

	public Borders getBorderFlags() {
		return borders;
	}

	public Borders getBorderLines() {
		return borders;
	}

	// ---- fill

	public boolean hasFill() {
		return attributes.get(13) || attributes.get(14) || attributes.get(15);
	}

	/** The fill pattern. */
	public short getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(short pattern) {
		borderStyle = pattern;
		give(13);
	}

	public RGBColor getForeground() {
		return foreground;
	}

	public void setForeground(RGBColor color) {
		foreground = color;
		give(14);
	}

	/** The foreground given as a color of its own (not the palette's), null when none is. */
	public RGBColor getExplicitForeground() {
		return explicitForeground;
	}

	public void setExplicitForeground(RGBColor color) {
		explicitForeground = color;
		give(14);
	}

	public RGBColor getBackground() {
		return background;
	}

	public void setBackground(RGBColor color) {
		background = color;
		give(15);
	}

	public RGBColor getExplicitBackground() {
		return explicitBackground;
	}

	public void setExplicitBackground(RGBColor color) {
		explicitBackground = color;
		give(15);
	}

	// ---- options

	/** The options; those set give attributes 32 (clipping) and 33 (style) once resolved. */
	public XfOptions getOptions() {
		return options;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
