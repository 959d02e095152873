package com.selnotia.draw.color;

import java.util.ArrayList;

/**
 * A list of changes made to a color one after another, each a kind and an amount from 0 to 1 (a
 * tint of +51 in a header code is LIGHTER 0.2).
 */
public class ColorTransform
{
    private final ArrayList<ColorTransformType> types = new ArrayList<ColorTransformType>();
    private final ArrayList<Double> amounts = new ArrayList<Double>();

    /** Appends a change of the given kind by amount. */
    public void add(ColorTransformType type, double amount)
    {
        types.add(type);
        amounts.add(Double.valueOf(amount));
    }
}
