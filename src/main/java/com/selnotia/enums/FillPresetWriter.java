package com.selnotia.enums;

import com.selnotia.core.XmlWriter;

/**
 * Writes a preset fill as the gradient fill it is.
 */
public class FillPresetWriter extends GradientFillWriter {
    public void write(XmlWriter xmlWriter, FillPreset preset) {
        writeGradientFill(xmlWriter, preset);
    }
}
