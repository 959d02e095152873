/*
 * Holds image, graphics and printing helpers in a single instance that is created on first use. It
 * builds indexed or RGB images, pulls raw pixels out of them, creates print tasks and pools
 * LayoutUtil wrappers. The pool is a singly linked free list threaded through each wrapper's next
 * field. acquire pops a wrapper or builds a ChartScaleHelper, and release resets one and pushes it
 * back; both lock the instance. Font family names and an image DataFlavor are computed once, when
 * the class loads.
 */
package com.selnotia;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.output.PrintRequest;
import com.selnotia.print.PrinterFactory;
import com.selnotia.util.CacheOwner;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;

public class GraphicsHelper {
    private static GraphicsHelper instance;
    private LayoutUtil freeList;
    private static String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");

    public static final GraphicsHelper getInstance() {
        if (instance == null) {
            instance = new GraphicsHelper();
        }
        return instance;
    }

    /**
     * A palette of at most 256 entries gives an 8-bit indexed image. Each entry is split into red
     * (bits 16–23), green (bits 8–15) and blue (bits 0–7), so 0x336699 becomes r 0x33, g 0x66, b
     * 0x99. A null or longer palette gives a plain TYPE_INT_RGB image.
     */
    public Image createIndexedImage(int t, int[] palette, int width, int height) {
        if (palette != null && palette.length <= 256) {
            byte[] r = new byte[palette.length];
            byte[] g = new byte[palette.length];
            byte[] b = new byte[palette.length];
            for (int i = 0; i < palette.length; i++) {
                int color = palette[i];
                r[i] = (byte) redOf(color);
                g[i] = (byte) greenOf(color);
                b[i] = (byte) blueOf(color);
            }
            return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, r.length, r, g, b));
        }
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Because jobState is declared as a PrinterJob, any non-null value passes the instanceof test,
     * so every call returns a new SheetPrinter.
     */
    public SheetPrinter createPrintTask(PrintRequest request, Object job, AbstractSwingView dispatcher, CacheOwner owner, PrinterJob jobState) {
        if (jobState == null || (jobState instanceof PrinterJob)) {
            return new SheetPrinter(dispatcher, job, request, owner, jobState);
        }
        return null;
    }

    public synchronized void clearPool() {
        this.freeList = null;
    }

    /**
     * A null Graphics returns null without touching the pool. A reused wrapper has next cleared so
     * it no longer links to the rest of the free list. Every wrapper, new or reused, is set up
     * again before it is returned.
     */
    public synchronized LayoutUtil acquire(Component view, Graphics g, PrinterFactory state, boolean isView, CacheOwner owner) {
        if (g == null) {
            return null;
        }
        LayoutUtil wrapper = this.freeList;
        if (wrapper != null) {
            this.freeList = wrapper.next;
            wrapper.next = null;
        } else {
            wrapper = new ChartScaleHelper();
        }
        wrapper.setup(view, g, state, isView, owner);
        // a view's surface paints its colors (the palette indexes) with the palette of the book it shows
        wrapper.setPalette(state instanceof AbstractSwingView && ((AbstractSwingView) state).isReady()
                ? ((AbstractSwingView) state).getPalette() : new com.selnotia.graphics.Palette());
        return wrapper;
    }

    /**
     * The result draws into a fresh 1×1 RGB image and does not depend on source. It is null if
     * creating the image throws.
     */
    public Graphics createGraphics(Component source) {
        Graphics g = null;
        try {
            g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        } catch (Throwable e) {
        }
        return g;
    }

    /**
     * Type 13 is BufferedImage.TYPE_BYTE_INDEXED. For a single-bank byte buffer, the raster's own
     * backing array is returned, so writing into it changes the image. Any other type or buffer
     * layout gives null.
     */
    public byte[] extractBytes(Image image) {
        BufferedImage img = (BufferedImage) image;
        if (img.getType() == 13) {
            DataBuffer db = img.getRaster().getDataBuffer();
            if (db.getNumBanks() == 1 && (db instanceof DataBufferByte)) {
                return ((DataBufferByte) db).getData();
            }
            return null;
        }
        return null;
    }

    /**
     * Type 1 is BufferedImage.TYPE_INT_RGB. Its single-bank int array is returned as is, unless it
     * is longer than width × height; a 10×10 image backed by 120 ints gets a 100-int copy. Any
     * other image falls back to getRGB, which builds a new ARGB array.
     */
    public int[] extractPixels(Image image) {
        BufferedImage img = (BufferedImage) image;
        if (img.getType() == 1) {
            DataBuffer db = img.getRaster().getDataBuffer();
            if (db.getNumBanks() == 1 && (db instanceof DataBufferInt)) {
                int[] pixels = ((DataBufferInt) db).getData();
                if (pixels.length > img.getWidth() * img.getHeight()) {
                    int[] sizedPixels = new int[img.getWidth() * img.getHeight()];
                    System.arraycopy(pixels, 0, sizedPixels, 0, sizedPixels.length);
                    pixels = sizedPixels;
                }
                return pixels;
            }
        }
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), (int[]) null, 0, img.getWidth());
    }

    public boolean isEventThread() {
        return EventQueue.isDispatchThread();
    }

    /**
     * The caller must not use the wrapper after this call, because the next acquire may hand it
     * out again.
     */
    public synchronized void release(LayoutUtil wrapper) {
        wrapper.reset();
        wrapper.next = this.freeList;
        this.freeList = wrapper;
    }

    public void configure(Component component, boolean forLayout) {
    }

    /**
     * blueOf, greenOf and redOf each take one 8-bit channel from a packed 0xRRGGBB value.
     */
    private static final int blueOf(int value) {
        return value & 255;
    }

    private static final int greenOf(int value) {
        return (value >> 8) & 255;
    }

    private static final int redOf(int value) {
        return (value >> 16) & 255;
    }

    private static DataFlavor createFlavor(String mime, String desc) {
        try {
            return new DataFlavor(mime, desc);
        } catch (Exception e) {
            return null;
        }
    }
}
