package com.selnotia.enums;

/**
 * A preset fill of a chart part: a gradient fill given as a whole (see GradientFill).
 */
public class FillPreset extends GradientFill {
    public FillPreset() {
    }

    public FillPreset(byte[] data) {
        super(data);
    }
}
