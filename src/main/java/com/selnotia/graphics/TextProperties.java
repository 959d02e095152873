package com.selnotia.graphics;

import com.selnotia.format.ColorRecord;

/**
 * The text settings of a drawing object, as its record keeps them: five numeric settings, five
 * colors and two flags, in the order set takes them. They are copied and compared as a whole.
 */
public class TextProperties
{
    private final int[] values = new int[5];
    private final ColorRecord[] colors = new ColorRecord[5];
    private boolean flag1;
    private boolean flag2;

    public void set(int v1, int v2, int v3, int v4, int v5, ColorRecord c1, ColorRecord c2,
            ColorRecord c3, ColorRecord c4, ColorRecord c5, boolean f1, boolean f2)
    {
        values[0] = v1;
        values[1] = v2;
        values[2] = v3;
        values[3] = v4;
        values[4] = v5;
        colors[0] = c1;
        colors[1] = c2;
        colors[2] = c3;
        colors[3] = c4;
        colors[4] = c5;
        flag1 = f1;
        flag2 = f2;
    }

    public void copyFrom(TextProperties other)
    {
        System.arraycopy(other.values, 0, values, 0, values.length);
        System.arraycopy(other.colors, 0, colors, 0, colors.length);
        flag1 = other.flag1;
        flag2 = other.flag2;
    }

    public boolean sameAs(TextProperties other)
    {
        if (other == null || flag1 != other.flag1 || flag2 != other.flag2
                || !java.util.Arrays.equals(values, other.values))
            return false;
        for (int i = 0; i < colors.length; i++)
            if (colors[i] == null ? other.colors[i] != null : !colors[i].equals(other.colors[i]))
                return false;
        return true;
    }
}
