package com.selnotia.util;

/**
 * Converts the characters of a text between their half-width and full-width forms, one character at
 * a time: mode 1 gives half-width (ASC), mode 2 full-width (DBCS). The ASCII characters map to the
 * full-width forms U+FF01 to U+FF5E, and the space to the ideographic space U+3000.
 */
public final class WidthConverter {
    private String text;
    private final short mode;
    private int position;

    public WidthConverter(String text, short mode) {
        this.text = text == null ? "" : text;
        this.mode = mode;
    }

    /** The next converted character, or '\0' after the last one. */
    public char nextChar() {
        if (position >= text.length()) {
            return '\0';
        }
        char c = text.charAt(position++);
        if (mode == 1) {
            if (c >= '\uFF01' && c <= '\uFF5E') {
                return (char) (c - 0xFEE0);
            }
            return c == '\u3000' ? ' ' : c;
        }
        if (c >= '!' && c <= '~') {
            return (char) (c + 0xFEE0);
        }
        return c == ' ' ? '\u3000' : c;
    }

    /** Lets go of the text. */
    public void clear() {
        text = "";
        position = 0;
    }
}
