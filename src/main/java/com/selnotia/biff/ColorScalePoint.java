package com.selnotia.biff;

/**
 * A point of a colour scale: where it lies (0 the lowest value, 1 the highest, 2 the middle, as
 * its type says) and its colour as 0xAARRGGBB.
 */
public class ColorScalePoint extends com.selnotia.sheet.Cfvo {
	/** 0 the lowest value of the cells, 1 the highest, 2 a percentile. */
	public short type;
	/** The percentile of a point of type 2. */
	public double value;
	private int color;

	public ColorScalePoint(short type, double value, int color) {
		this.type = type;
		this.value = value;
		this.color = color;
	}

	/** A point at the lowest value, black, for a reader to set. */
	public ColorScalePoint() {
		this((short) 0, 0, 0xFF000000);
		setType(MIN);
	}

	/**
	 * Sets where the point lies as a threshold of a package gives it; the type of the point follows:
	 * the lowest and the highest values, else a percentile.
	 */
	@Override
	public void setType(int cfvoType) {
		super.setType(cfvoType);
		type = (short) (cfvoType == MIN ? 0 : cfvoType == MAX ? 1 : 2);
	}

	/** The number of the threshold; a percentile's value when it is a number. */
	@Override
	public void setValue(String text) {
		super.setValue(text);
		try {
			value = text != null ? Double.parseDouble(text) : 0;
		} catch (NumberFormatException e) {
			value = 0;
		}
	}

	public void setColor(com.selnotia.format.ColorRecord color) {
		this.color = 0xFF000000 | color.getRgb();
	}

	public int getColor() {
		return color;
	}

	public void setColor(java.awt.Color color) {
		this.color = color.getRGB();
	}

	public void setColor(int argb) {
		color = argb;
	}
}
