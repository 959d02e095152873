package com.selnotia.enums;

import java.awt.Color;

/**
 * A color at a position of a gradient. Positions run from 0 to the gradient's scale; a stop may
 * also carry the positions where its color's transparency starts and ends (-1 for none).
 */
public class GradientStop {

    private final Color color;
    private int position;
    private final int scale;
    private final int alphaStart;
    private final int alphaEnd;

    public GradientStop(Color color, int position, int scale) {
        this(color, position, scale, -1, -1);
    }

    public GradientStop(Color color, int position, int scale, int alphaStart, int alphaEnd) {
        this.color = color;
        this.position = position;
        this.scale = scale;
        this.alphaStart = alphaStart;
        this.alphaEnd = alphaEnd;
    }

    public Color getColor() {
        return color;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public GradientStop copy() {
        return new GradientStop(color, position, scale, alphaStart, alphaEnd);
    }
}
