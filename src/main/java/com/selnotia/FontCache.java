/*
 * Caches up to 16 AWT fonts and their metrics, keyed by name, size, bold and italic, in
 * most-recently-used order with the latest at index 0. Instances come only from the pool through
 * getInstance. getFont moves a hit to the front, and on a miss adds an entry or recycles the last
 * one.
 */
package com.selnotia;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.ObjectPool;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

/**
 * FontCache - a cache of fonts
 */
public class FontCache implements Runnable {

    FontEntry[] cache;
    private int lastIndex;
    private int count;
    Point2D.Double point;

    private static ObjectPool factory = new ObjectPool() {

        @Override
        protected Object create(CacheOwner owner) {
            return new FontCache();
        }
    };

    private FontCache() {
        cache = new FontEntry[16];
        lastIndex = -1;
        count = 0;
        point = new Point2D.Double();
    }

    static FontCache getInstance(CacheOwner owner) {
        return (FontCache) factory.get(owner);
    }

    public FontEntry getFont(String fontName, int fontSize, boolean bold, boolean italic) {
        for (int i = 0; i < count; i++) {
            FontEntry entry = cache[i];
            // The name is compared last, so a null fontName throws NullPointerException only once
            // an entry matches on size and style.
            if (fontSize == entry.size && bold == entry.bold && italic == entry.italic && fontName.equals(entry.name)) {
                // move the hit to the front
                for (int j = i; j-- > 0;)
                    cache[j + 1] = cache[j];

                cache[0] = entry;
                return entry;
            }
        }

        FontEntry entry;
        if (count < cache.length) {
            entry = new FontEntry();
            count++;
        } else {
            // With all 16 slots used, the least recently used entry is overwritten in place, so a
            // caller still holding it sees the new font.
            entry = cache[count - 1];
        }
        // Example: with 3 entries, count becomes 4 and slots 2, 1 and 0 move to 3, 2 and 1, which
        // frees slot 0.
        for (int i = count - 1; i > 0; i--) {
            cache[i] = cache[i - 1];
        }
        cache[0] = entry;
        entry.name = fontName;
        entry.size = fontSize;
        entry.bold = bold;
        entry.italic = italic;
        int style = 0;
        if (bold) {
            style |= Font.BOLD;
        }
        if (italic) {
            style |= Font.ITALIC;
        }
        entry.font = new Font(fontName, style, fontSize);
        entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);
        return entry;
    }

    public void run() {
    }
}
