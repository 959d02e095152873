package com.selnotia.draw;

import java.util.Arrays;

/**
 * The font runs of a cell's text: each run starts at a character position and uses a font of the
 * book's font table, by index.
 */
public class RunList
{
    private int[] starts = new int[4];
    private int[] fontIndexes = new int[4];
    private int size;

    public int size()
    {
        return size;
    }

    public void add(int start, int fontIndex)
    {
        if (size == starts.length)
        {
            starts = Arrays.copyOf(starts, size * 2);
            fontIndexes = Arrays.copyOf(fontIndexes, size * 2);
        }
        starts[size] = start;
        fontIndexes[size] = fontIndex;
        size++;
    }

    public int getStart(int index)
    {
        return starts[index];
    }

    public int getFontIndex(int index)
    {
        return fontIndexes[index];
    }

    public void copyFrom(RunList other)
    {
        starts = Arrays.copyOf(other.starts, Math.max(4, other.size));
        fontIndexes = Arrays.copyOf(other.fontIndexes, Math.max(4, other.size));
        size = other.size;
    }
}
