package com.selnotia.gif;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * The pixels of one image: as 0xAARRGGBB values (type 0, true color), or as samples indexing a
 * palette (type 1) or as gray levels (type 2).
 */
public class ImageFrame {

    public static final int TRUE_COLOR = 0;
    public static final int PALETTE = 1;
    public static final int GRAY = 2;

    public int type;
    public int width;
    public int height;
    public int bitsPerPixel;
    /** The pixels of a true color frame. */
    public int[] pixels;
    /** The palette indices or gray levels of the other frames. */
    public int[] samples;
    /** The palette of a palette frame. */
    public int[] reds;
    public int[] greens;
    public int[] blues;

    public ImageFrame(int width, int height, int[] pixels) {
        this.type = TRUE_COLOR;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.bitsPerPixel = 24;
    }

    public static ImageFrame fromImage(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        return new ImageFrame(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    /**
     * This frame with as few bits as its colors need: a gray frame when all colors are opaque
     * grays, a palette frame when there are at most 256 colors, else this frame.
     */
    public ImageFrame compact() {
        if (type != TRUE_COLOR)
            return this;
        boolean gray = true;
        HashMap colors = new HashMap();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r != g || g != b || (p >>> 24) != 0xFF)
                gray = false;
            if (colors.size() <= 256 && !colors.containsKey(Integer.valueOf(p & 0xFFFFFF)))
                colors.put(Integer.valueOf(p & 0xFFFFFF), Integer.valueOf(colors.size()));
        }
        ImageFrame f = new ImageFrame(width, height, null);
        f.samples = new int[pixels.length];
        if (gray) {
            f.type = GRAY;
            f.bitsPerPixel = 8;
            for (int i = 0; i < pixels.length; i++)
                f.samples[i] = pixels[i] & 0xFF;
            return f;
        }
        if (colors.size() > 256)
            return this;
        f.type = PALETTE;
        int n = colors.size();
        f.reds = new int[n];
        f.greens = new int[n];
        f.blues = new int[n];
        for (java.util.Iterator it = colors.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) it.next();
            int rgb = ((Integer) e.getKey()).intValue(), index = ((Integer) e.getValue()).intValue();
            f.reds[index] = (rgb >> 16) & 0xFF;
            f.greens[index] = (rgb >> 8) & 0xFF;
            f.blues[index] = rgb & 0xFF;
        }
        f.bitsPerPixel = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        for (int i = 0; i < pixels.length; i++)
            f.samples[i] = ((Integer) colors.get(Integer.valueOf(pixels[i] & 0xFFFFFF))).intValue();
        return f;
    }

    /** This frame as true color pixels. */
    public ImageFrame toTrueColor() {
        if (type == TRUE_COLOR)
            return this;
        int[] p = new int[samples.length];
        for (int i = 0; i < p.length; i++) {
            int s = samples[i];
            p[i] = type == GRAY ? 0xFF000000 | s << 16 | s << 8 | s : 0xFF000000 | reds[s] << 16 | greens[s] << 8 | blues[s];
        }
        return new ImageFrame(width, height, p);
    }
}
