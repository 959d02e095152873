package com.selnotia.draw;

/**
 * A list of int points kept in two parallel arrays. Callers may write xs and ys directly for the
 * first points and set count; addPoint grows the arrays as needed.
 */
public class Polyline
{
    public int[] xs = new int[8];
    public int[] ys = new int[8];
    public int count;

    public void addPoint(int x, int y)
    {
        if (count == xs.length)
        {
            xs = java.util.Arrays.copyOf(xs, count * 2);
            ys = java.util.Arrays.copyOf(ys, count * 2);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }
}
