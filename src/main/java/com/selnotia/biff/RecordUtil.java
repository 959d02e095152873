package com.selnotia.biff;

import com.selnotia.draw.RGBColor;
import com.selnotia.graphics.Palette;
import com.selnotia.sheet.BinaryWriter;

/**
 * Writes the parts of records that several record kinds share.
 */
public final class RecordUtil {
	private RecordUtil() {
	}

	/**
	 * A color in eight bytes: a byte of kind (indexed when it names a palette slot, else RGB) with
	 * the valid-RGB bit, the palette index, a tint of 0, then red, green, blue and alpha.
	 */
	public static void writeColor(BinaryWriter out, RGBColor color) {
		int index = color.getIndex();
		boolean indexed = Palette.isPaletteIndex(index);
		out.writeByte((byte) ((indexed ? 1 : 2) << 1 | 1));
		out.writeByte((byte) (indexed ? index : 0));
		out.writeShort((short) 0);
		int rgb = color.getRGB();
		out.writeByte((byte) (rgb >> 16));
		out.writeByte((byte) (rgb >> 8));
		out.writeByte((byte) rgb);
		out.writeByte((byte) 0xff);
	}
}
