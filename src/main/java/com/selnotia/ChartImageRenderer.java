/*
 * Wraps a sheet facade in a non-opaque workbook panel so a chart or sheet view can be sized,
 * zoomed and written to image streams. The constructor builds the facade on the panel's view and
 * adopts the facade's drawing context as the panel's context, which later calls cast to
 * HandleHost. create sizes a new instance from a computed scale factor, then zooms to 50 and turns
 * off auto-calculation and the grid. writeImage builds one ChartExporter on first use, sets it up
 * from flags in a type string and writes through it. Dispatch goes to the view, and canPaint
 * always answers false.
 */
package com.selnotia;

import com.selnotia.chart.BookState;
import com.selnotia.chart.HandleHost;
import com.selnotia.chart.SheetFacade;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Defaults;
import com.selnotia.util.XlsException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.OutputStream;

public class ChartImageRenderer extends WorkbookPanel implements Paintable {
    private transient SheetFacade facade;
    private ChartExporter exporter = null;

    public ChartImageRenderer() {
        this((CacheOwner) null);
    }

    public ChartImageRenderer(CacheOwner cacheOwner) {
        this(null, cacheOwner);
    }

    /**
     * Defaults.init runs before the facade is built. m_dg takes the facade's context, and getView
     * casts it to HandleHost, so a context of another type fails on the first view call.
     */
    public ChartImageRenderer(BookState bookState, CacheOwner cacheOwner) {
        super(new StyleContext());
        Defaults.init();
        this.facade = new SheetFacade(bookState, cacheOwner, this.m_hView);
        this.m_dg = this.facade.getContext();
        setOpaque(false);
    }

    @Override
    public void dispose() {
        // After this, getEngine returns null and writeImage reads the facade, so neither may be
        // used once the panel is disposed.
        this.facade = null;
        super.dispose();
    }

    public SheetFacade getEngine() {
        return this.facade;
    }

    /**
     * The width and height are percentages of the scale factor, cut down by integer division: a
     * factor of 200 and widthPct 75 give 150. If setZoom or an engine setter throws XlsException,
     * the half-set-up instance is dropped and null is returned.
     */
    public static ChartImageRenderer create(BookState bookState, int widthPct, int heightPct) {
        ChartImageRenderer chart = new ChartImageRenderer(bookState, bookState.getOwner());
        int sysFactor = ChartScaleHelper.computeScale(chart);
        Dimension size = new Dimension((sysFactor * widthPct) / 100, (sysFactor * heightPct) / 100);
        chart.setPreferredSize(size);
        chart.setSize(size);
        try {
            chart.setZoom(50);
            chart.getEngine().setAutoCalc(false);
            chart.getEngine().setGridVisible(false);
            return chart;
        } catch (XlsException e) {
            return null;
        }
    }

    public void moveTo(int x, int y) {
        getView().moveTo(x, y);
    }

    public void setZoom(int value) throws XlsException {
        getView().setZoom(value);
    }

    private HandleHost getView() {
        return (HandleHost) this.m_dg;
    }

    private ChartExporter getExporter() {
        if (this.exporter == null) {
            this.exporter = new ChartExporter();
            this.exporter.setOwner(this);
        }
        return this.exporter;
    }

    /**
     * The type string is uppercased, and the tokens 24, PACK, RLE and TRANSPARENT are each
     * stripped once and turned into exporter settings; what is left is passed on as the format.
     * For example "bmp24rle" becomes "BMP24RLE", then "BMPRLE" with true colour, then "BMP" with
     * run-length on, packing off and no transparent colour. Every flag is set on both branches
     * because the same exporter is reused across calls. The zoom is reset to 100 here, overriding
     * the 50 set by create.
     */
    public int[] writeImage(String data, int[] palette, OutputStream imageStream, OutputStream maskStream, int width, int height) throws Exception {
        if (imageStream == null && maskStream == null) {
            return null;
        }
        ChartExporter renderer = getExporter();
        if (renderer == null) {
            return null;
        }
        setZoom(100);
        renderer.setDrawBackground(true);
        renderer.setModel(this.facade.getModel());
        String type = data.toUpperCase();
        int pos = type.indexOf("24");
        if (pos >= 0) {
            type = type.substring(0, pos) + type.substring(pos + 2);
            renderer.setTrueColor();
        } else if (palette == null) {
            renderer.setColorCount(256);
        } else {
            renderer.setPalette(palette);
        }
        int packIndex = type.indexOf("PACK");
        if (packIndex >= 0) {
            type = type.substring(0, packIndex) + type.substring(packIndex + 4);
            renderer.setPacked(true);
        } else {
            renderer.setPacked(false);
        }
        int rleIndex = type.indexOf("RLE");
        if (rleIndex >= 0) {
            renderer.setRunLength(true);
            type = type.substring(0, rleIndex) + type.substring(rleIndex + 3);
        } else {
            renderer.setRunLength(false);
        }
        int transparentIndex = type.indexOf("TRANSPARENT");
        if (transparentIndex >= 0) {
            type = type.substring(0, transparentIndex) + type.substring(transparentIndex + 11);
            // The near-white colour (255, 255, 254) becomes the transparent one.
            renderer.setTransparentColor(new Color(255, 255, 254));
        } else {
            renderer.setTransparentColor((Color) null);
        }
        // The view is moved to (width, height) before prepare. write then gets both the panel's
        // current size and the requested size.
        moveTo(width, height);
        renderer.prepare();
        renderer.write((AbstractSwingView) getHost(), getWidth(), getHeight(), width, height, type, imageStream, maskStream);
        return renderer.getResult();
    }

    @Override
    public boolean dispatchAt(LayoutUtil layoutUtil, int width, int height) {
        getView().dispatchAt(layoutUtil, width, height);
        return true;
    }

    @Override
    public boolean dispatch(LayoutUtil layoutUtil) {
        return dispatchAt(layoutUtil, getWidth(), getHeight());
    }

    @Override
    public boolean canPaint(Graphics g) {
        return false;
    }
}
