package com.selnotia;

import com.selnotia.draw.LayoutUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the picture of a chart panel (ChartImageRenderer) as an image file through ImageIO: in
 * true color or with a palette, optionally run length encoded (BMP), with one color made
 * transparent and a mask of the transparent pixels.
 */
public class ChartExporter {
    private ChartImageRenderer owner;
    private Object model;
    private boolean drawBackground = true;
    private boolean trueColor = true;
    private int colorCount = 256;
    private int[] palette;
    private boolean packed;
    private boolean runLength;
    private Color transparentColor;
    private int[] result;

    public void setOwner(ChartImageRenderer owner) {
        this.owner = owner;
    }

    /** The chart model the picture shows. */
    public void setModel(Object model) {
        this.model = model;
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    public void setTrueColor() {
        trueColor = true;
        palette = null;
    }

    /** Writes with a palette of count colors spread evenly over the color space. */
    public void setColorCount(int count) {
        trueColor = false;
        colorCount = Math.max(2, Math.min(256, count));
        palette = null;
    }

    /** Writes with the given 0xRRGGBB colors as the palette. */
    public void setPalette(int[] palette) {
        trueColor = false;
        this.palette = palette;
    }

    /** Stores a palette image in as few bits a pixel as its palette needs. */
    public void setPacked(boolean packed) {
        this.packed = packed;
    }

    public void setRunLength(boolean runLength) {
        this.runLength = runLength;
    }

    public void setTransparentColor(Color color) {
        transparentColor = color;
    }

    public void prepare() {
        result = null;
    }

    /** The palette the last image was written with, or null for a true color image. */
    public int[] getResult() {
        return result;
    }

    /**
     * Paints the owner at viewWidth by viewHeight pixels and writes it as type ("PNG", "BMP",
     * "GIF", ...). xDpi and yDpi are the resolution the picture is meant for; the pixels are
     * painted at the owner's size. Either stream may be null.
     */
    public void write(AbstractSwingView host, int viewWidth, int viewHeight, int xDpi, int yDpi, String type,
            OutputStream imageStream, OutputStream maskStream) throws IOException {
        if (owner == null)
            return;
        int w = Math.max(1, viewWidth), h = Math.max(1, viewHeight);
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        if (drawBackground) {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
        }
        LayoutUtil canvas = GraphicsHelper.getInstance().acquire(owner, g, host, false,
                host == null ? null : host.getCacheOwner());
        try {
            owner.dispatchAt(canvas, w, h);
        } finally {
            GraphicsHelper.getInstance().release(canvas);
            g.dispose();
        }
        boolean[] clear = new boolean[w * h];
        if (transparentColor != null) {
            int key = transparentColor.getRGB() & 0xffffff;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((picture.getRGB(x, y) & 0xffffff) == key)
                        clear[y * w + x] = true;
        }
        if (imageStream != null)
            writeImage(toColorModel(picture, clear), type, imageStream);
        if (maskStream != null)
            writeImage(toMask(clear, w, h), type, maskStream);
    }

    private BufferedImage toColorModel(BufferedImage picture, boolean[] clear) {
        int w = picture.getWidth(), h = picture.getHeight();
        if (trueColor) {
            boolean alpha = transparentColor != null;
            BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.setRGB(x, y, clear[y * w + x] ? 0 : picture.getRGB(x, y) | 0xff000000);
            result = null;
            return out;
        }
        int[] colors = palette != null ? palette : spreadPalette(colorCount);
        int size = Math.min(256, colors.length);
        int bits = packed ? (size <= 2 ? 1 : size <= 4 ? 2 : size <= 16 ? 4 : 8) : 8;
        byte[] r = new byte[size], gr = new byte[size], b = new byte[size];
        for (int i = 0; i < size; i++) {
            r[i] = (byte) (colors[i] >> 16);
            gr[i] = (byte) (colors[i] >> 8);
            b[i] = (byte) colors[i];
        }
        int transparentIndex = transparentColor == null ? -1 : nearest(colors, size, transparentColor.getRGB());
        IndexColorModel cm = transparentIndex < 0 ? new IndexColorModel(bits, size, r, gr, b)
                : new IndexColorModel(bits, size, r, gr, b, transparentIndex);
        BufferedImage out = new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int index = clear[y * w + x] ? transparentIndex : nearest(colors, size, picture.getRGB(x, y));
                out.getRaster().setSample(x, y, 0, index);
            }
        result = new int[size];
        System.arraycopy(colors, 0, result, 0, size);
        return out;
    }

    /** The mask: white where the picture shows, black where it is transparent. */
    private static BufferedImage toMask(boolean[] clear, int w, int h) {
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                mask.setRGB(x, y, clear[y * w + x] ? 0xff000000 : 0xffffffff);
        return mask;
    }

    private static int[] spreadPalette(int count) {
        int steps = 2;
        while ((steps + 1) * (steps + 1) * (steps + 1) <= count)
            steps++;
        int[] colors = new int[steps * steps * steps];
        int i = 0;
        for (int r = 0; r < steps; r++)
            for (int g = 0; g < steps; g++)
                for (int b = 0; b < steps; b++)
                    colors[i++] = ((r * 255 / (steps - 1)) << 16) | ((g * 255 / (steps - 1)) << 8) | (b * 255 / (steps - 1));
        return colors;
    }

    private static int nearest(int[] colors, int size, int rgb) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            long dr = ((colors[i] >> 16) & 0xff) - ((rgb >> 16) & 0xff);
            long dg = ((colors[i] >> 8) & 0xff) - ((rgb >> 8) & 0xff);
            long db = (colors[i] & 0xff) - (rgb & 0xff);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private void writeImage(BufferedImage image, String type, OutputStream out) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(type.trim());
        if (!writers.hasNext())
            throw new IOException("no image writer for " + type);
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // run length encoding fits only a palette of 4 or 8 bits a pixel (a true color image or a
        // 1-bit mask is written as it is)
        int bits = image.getColorModel().getPixelSize();
        if (runLength && param.canWriteCompressed() && (bits == 4 || bits == 8)) {
            String rle = bits == 4 ? "BI_RLE4" : "BI_RLE8";
            for (String name : param.getCompressionTypes())
                if (name.equals(rle)) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionType(rle);
                }
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
            ios.close();
        }
    }
}
