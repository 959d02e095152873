/*
 * Static helpers that turn packed color values into palette indexes or RGB colors, and back. The
 * top byte selects the class. Values tagged 0x01000000 or 0x04000000 give the caller's default j.
 * Values tagged 0x08000000 or 0x10000000 carry an index in the low 24 bits. Any other value is a
 * BGR color in the low 24 bits. encodeRef builds such values from palette indexes.
 */
package com.selnotia.picture;

import com.selnotia.graphics.Palette;
import com.selnotia.util.Base64Util;
import com.selnotia.util.CopyInfo;

public class ColorRefs extends Base64Util
{

	public ColorRefs()
	{
	}

	public static void copyObject(CopyInfo copyinfo, DrawObject target, DrawObject source)
	{
		target.copyFrom(source, copyinfo);
		target.properties.copyFrom(source.properties);
	}

	public static int bgrToRgb(int i)
	{
		// Swaps byte 0 and byte 2 and keeps the other bits; for example 0x00112233 becomes
		// 0x00332211.
		return (i & 0xff) << 16 | i & ~0xff00ff | (i & 0xff0000) >>> 16;
	}

	public static int resolveRef(Palette colorpalette, int i, int j)
	{
		switch (i & 0xff000000)
		{
		case 16777216:
			return j;

		case 67108864:
			return j;

		case 134217728:
		case 268435456:
			int k = i & 0xffffff;
			// Only 64 and 65 are shifted down by 64 here, e.g. 65 gives 1; resolveRefValue shifts
			// every value above 63.
			return k <= 63 || k > 65 ? k : k - 63 - 1;
		}
		// A direct color is mapped to the nearest palette index, with j passed along.
		return colorpalette.nearestIndex(bgrToRgb(i & 0xffffff), j);
	}

	public static boolean isSheetRef(Palette colorpalette, int i)
	{
		// True for an indexed value whose resolved index is 0 or 1.
		return isRefClass(i) && isBooleanFlag(resolveRef(colorpalette, i, 5));
	}

	public static boolean isBooleanFlag(int i)
	{
		return i >= 0 && i <= 1;
	}

	public static boolean isRefClass(int i)
	{
		return (i & 0xff000000) == 268435456 || (i & 0xff000000) == 134217728;
	}

	public static int resolveRefOf(PaletteOwner n, int i, int j)
	{
		return resolveRefValue(n.getPalette(), i, j);
	}

	public static int resolveRefValue(Palette colorpalette, int i, int j)
	{
		switch (i & 0xff000000)
		{
		case 16777216:
			return j;

		case 67108864:
			return j;

		case 134217728:
		case 268435456:
			int k = i & 0xffffff;
			if (k > 63)
				k = k - 63 - 1;
			return colorpalette.paletteColor(k);
		}
		return bgrToRgb(i & 0xffffff);
	}

	public static int encodeRef(Palette colorpalette, int i)
	{
		if (Palette.isSpecialIndex(i))
			return i + 63 + 1 | 0x8000000;
		if (Palette.isEditableIndex(i))
			return i | 0x8000000;
		if (Palette.isPaletteIndex(i))
			return bgrToRgb(colorpalette.paletteColor(i)) & 0xffffff;
		else
			return bgrToRgb(i) & 0xffffff;
	}
}
