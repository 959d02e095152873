package com.selnotia;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * A font of the font cache with its metrics, and the key it is found by (see FontCache).
 */
public class FontEntry {
    String name;
    int size;
    boolean bold;
    boolean italic;
    Font font;
    public FontMetrics metrics;
}
