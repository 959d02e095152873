package com.selnotia.view;

import com.selnotia.format.FontProperties;

/**
 * How the view of a wrapper is made (see ComponentBase.createComponent): the font it shows its
 * text in.
 */
public class ViewOption {
    private final FontProperties font;

    public ViewOption(FontProperties font) {
        this.font = font;
    }

    public FontProperties getFont() {
        return font;
    }
}
