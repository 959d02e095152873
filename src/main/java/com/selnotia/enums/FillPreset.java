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

    /** A preset with the stops, angle, path and fill rectangle of gradient. */
    public FillPreset(GradientFill gradient) {
        stops.addAll(gradient.stops);
        setAngle(gradient.getAngle());
        setPathType(gradient.getPathType());
        setFillToRect(gradient.getFillToRect());
    }
}
