package com.selnotia.format;

import com.selnotia.graphics.Palette;

/**
 * A color as a book stores it: an index into the book's palette, an RGB value with the palette
 * index nearest to it, or the automatic color.
 */
public class ColorRecord extends com.selnotia.draw.RGBColor {

	/** Palette index of the automatic (system) color. */
	public static final int AUTO_INDEX = 64;

	private final int index;
	private final int rgb;
	private final boolean indexed;
	private final boolean auto;

	/** The palette color at index. */
	public ColorRecord(int index) {
		super(index, Palette.toRgb(index));
		this.index = index;
		this.rgb = Palette.toRgb(index);
		this.indexed = true;
		this.auto = index == AUTO_INDEX;
	}

	/** The color rgb, whose nearest palette color is at index. */
	public ColorRecord(int rgb, int index) {
		super(index, rgb & 0xFFFFFF);
		this.index = index;
		this.rgb = rgb & 0xFFFFFF;
		this.indexed = false;
		this.auto = false;
	}

	/** The automatic color when auto is set, else black. */
	public ColorRecord(boolean auto) {
		super(auto ? AUTO_INDEX : 8, 0);
		this.index = auto ? AUTO_INDEX : 8;
		this.rgb = 0;
		this.indexed = true;
		this.auto = auto;
	}

	public ColorRecord(ColorRecord source) {
		super(source.index, source.rgb);
		this.index = source.index;
		this.rgb = source.rgb;
		this.indexed = source.indexed;
		this.auto = source.auto;
	}

	/** The same color: the same index, or the same RGB value. */
	public boolean sameAs(ColorRecord other) {
		return equals(other);
	}

	public int getIndex() {
		return index;
	}

	/** The color as 0xRRGGBB. */
	public int getRgb() {
		return rgb;
	}

	public int getColorValue() {
		return rgb;
	}

	/** True when the color is given by its palette index alone. */
	public boolean isIndexed() {
		return indexed;
	}

	/** The kind of the color: 4 the automatic color, 1 a palette index, 2 an RGB value. */
	public int getType() {
		return auto ? 4 : indexed ? 1 : 2;
	}

	public boolean isAuto() {
		return auto;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColorRecord))
			return false;
		ColorRecord c = (ColorRecord) o;
		return c.index == index && c.rgb == rgb && c.indexed == indexed && c.auto == auto;
	}

	@Override
	public int hashCode() {
		return rgb * 31 + index;
	}
}
