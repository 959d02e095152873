package com.selnotia.print;

/**
 * A tool tip shown over a view while an item is dragged or pointed at.
 */
public class Tooltip {
    private final String text;

    public Tooltip(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
