package com.selnotia.graphics;

import com.selnotia.j.ColorChange;
import com.selnotia.j.ViewListener;

import java.util.ArrayList;

/**
 * The color table of a book and its view. Index 0 is the text color and 1 the background, 2 to 7
 * and 64 to 85 hold fixed and system colors, and 8 to 63 are the book's editable colors, as in an
 * XLS PALETTE record. Colors are 0xRRGGBB values.
 */
public class Palette
{
    private static final int SIZE = 96;

    /** The standard colors of slots 8 to 63. */
    private static final int[] DEFAULT_COLORS = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

    private final int[] colors = new int[SIZE];
    private boolean modified;
    private final ArrayList<ViewListener> listeners = new ArrayList<ViewListener>();

    public Palette()
    {
        initDefaults();
    }

    public static int getSize()
    {
        return SIZE;
    }

    /**
     * Puts back the standard colors; the book's colors count as unchanged afterwards.
     */
    public void initDefaults()
    {
        colors[0] = 0x000000;
        colors[1] = 0xFFFFFF;
        for (int i = 2; i < 8; i++)
            colors[i] = DEFAULT_COLORS[i];
        System.arraycopy(DEFAULT_COLORS, 0, colors, 8, DEFAULT_COLORS.length);
        colors[64] = 0x0000FF;
        colors[65] = 0x808080;
        modified = false;
        fireChanged(0, SIZE - 1);
    }

    public void reset()
    {
        initDefaults();
    }

    public static boolean isSpecialIndex(int index)
    {
        return index == 0 || index == 1;
    }

    public static boolean isEditableIndex(int index)
    {
        return index >= 8 && index <= 63;
    }

    public static boolean isPaletteIndex(int index)
    {
        return index >= 0 && index < SIZE;
    }

    /**
     * The color of a slot; a value outside the table is taken as a color itself.
     */
    public int getColor(int index)
    {
        return isPaletteIndex(index) ? colors[index] : index & 0xFFFFFF;
    }

    /**
     * The color of a slot, or fallback for a value that is neither a slot nor a color (negative).
     */
    public int getColor(int index, int fallback)
    {
        return index < 0 ? fallback : getColor(index);
    }

    public int paletteColor(int index)
    {
        return getColor(index);
    }

    /** The color of a slot as 0xRRGGBB, as the file readers and writers ask for it. */
    /** The color at index as borders take it (as getColor). */
    public int getBorder(int index)
    {
        return getColor(index);
    }

    /** The color at index as fills take it (as getColor). */
    public int getFill(int index)
    {
        return getColor(index);
    }

    /** The color at index as fonts take it (as getColor). */
    public int getFont(int index)
    {
        return getColor(index);
    }

    public int getRgb(int index)
    {
        return getColor(index);
    }

    /** The editable slot nearest to the color rgb (alpha ignored); fallback when rgb is not a color. */
    public int findColorIndex(int rgb, int fallback)
    {
        return nearestIndex(rgb & 0xFFFFFF, fallback);
    }


    public void setColor(int index, int color)
    {
        if (colors[index] == (color & 0xFFFFFF))
            return;
        colors[index] = color & 0xFFFFFF;
        if (isEditableIndex(index))
            modified = true;
        fireChanged(index, index);
    }

    /**
     * The editable slot nearest in color to rgb; fallback when rgb is not a color.
     */
    public int nearestIndex(int rgb, int fallback)
    {
        if (rgb < 0)
            return fallback;
        int best = fallback;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 8; i <= 63; i++)
        {
            int c = colors[i];
            long dr = red(c) - red(rgb), dg = green(c) - green(rgb), db = blue(c) - blue(rgb);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance)
            {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * The editable slot whose color is nearest to a color given as Color.getRGB gives it (the alpha
     * byte is ignored); fallback only while the palette has no editable slot to offer.
     */
    public int findColor(int argb, int fallback)
    {
        return nearestIndex(argb & 0xFFFFFF, fallback);
    }

    /**
     * A slot stays as it is; a color is mapped to its nearest editable slot.
     */
    public int toPaletteIndex(int index)
    {
        return isPaletteIndex(index) ? index : nearestIndex(index & 0xFFFFFF, 0);
    }

    /**
     * True while the editable colors are the standard ones, so no palette needs to be written.
     */
    public boolean commit()
    {
        for (int i = 8; i <= 63; i++)
            if (colors[i] != DEFAULT_COLORS[i - 8])
                return false;
        modified = false;
        return true;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void addListener(ViewListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ViewListener listener)
    {
        listeners.remove(listener);
    }

    private void fireChanged(int first, int last)
    {
        if (listeners.isEmpty())
            return;
        ColorChange change = new ColorChange(this, first, last);
        for (ViewListener l : new ArrayList<ViewListener>(listeners))
            l.invalidateColors(change);
    }

    /**
     * The standard color of a slot; a value outside the table is taken as a color itself.
     */
    public static int toRgb(int index)
    {
        return DEFAULTS.getColor(index);
    }

    private static final Palette DEFAULTS = new Palette();

    /** The 0xRRGGBB value of the three components. */
    public static int rgb(int red, int green, int blue)
    {
        return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    public static int red(int rgb)
    {
        return (rgb >> 16) & 0xFF;
    }

    public static int green(int rgb)
    {
        return (rgb >> 8) & 0xFF;
    }

    public static int blue(int rgb)
    {
        return rgb & 0xFF;
    }
}
