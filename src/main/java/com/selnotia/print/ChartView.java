package com.selnotia.print;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.CellRect;
import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.ViewException;

import java.awt.Point;

/**
 * A view with the chrome of a book window around its sheet: the sheet tabs, the zoom slider and
 * the split bars. Its mouse handler (ToolController) drags them through the states FillDragMode
 * (tabs), ZoomDragState (slider), SelectTool (split bars), ResizeState (the tab bar's width) and
 * EdgeState (the edges of the view). A subclass lays the chrome out and draws it: it sets the
 * areas below and does the view operations.
 */
public abstract class ChartView {
    /** The zoom slider's knob, and the track it runs on (its length in x). */
    public final DirtyRect slider = new DirtyRect();
    public final Point track = new Point();
    /** The bars that split the view across and down, and the point the panes are split at. */
    public final DirtyRect horizontalSplitter = new DirtyRect();
    public final DirtyRect verticalSplitter = new DirtyRect();
    public final Point splitPoint = new Point();
    /** The bar between the tabs and the horizontal scroll bar; dragging it resizes the tab bar. */
    public final DirtyRect tabBarSizer = new DirtyRect();

    /** The book window the view shows: its tabs, selection and split. */
    public interface Model {
        int getTabCount();

        int getSelectedTab();

        void selectTab(int index);

        boolean isTabSelected(int index);

        void setTabSelected(int index, boolean selected);

        boolean isTabMoveAllowed();

        boolean isSplitAllowed();

        void setSplit(int x, int y);

        /** The width of the tab bar, in pixels. */
        int getTabBarWidth();

        void setTabBarWidth(int width);
    }

    /** The zoom of the view, from 0 (smallest) to 1 (largest). */
    public interface ZoomModel {
        double getZoom();

        void setZoom(double zoom);
    }

    public interface Options {
        /** True to draw feedback while a bar is dragged, false to move it at once. */
        boolean isDragFeedback();
    }

    public abstract Model getModel();

    public abstract ZoomModel getZoomModel();

    public abstract Options getOptions();

    public abstract int getWidth();

    public abstract int getHeight();

    /** 0 when the chrome is hidden, and the slider too. */
    public abstract int getDisplayMode();

    public abstract void setCursorType(short cursor);

    public abstract void refreshView();

    // tabs

    /** The tab at x, y, or -1. */
    public abstract int tabAt(int x, int y);

    public abstract void activateTab(int index);

    public abstract void toggleTab(int index);

    public abstract boolean isInTabBar(int x);

    /** Scrolls the tabs towards x, which lies outside the tab bar. */
    public abstract void scrollTabs(int x);

    /** The index a dragged tab would be dropped at for x, y. */
    public abstract int dropIndexAt(int x, int y);

    public abstract void drawDropMarker(LayoutUtil layout, int index);

    // split bars

    public abstract void resetSplit(boolean across, boolean down) throws ViewException;

    /** Moves the point to the nearest cell edge. */
    public abstract void snapToGrid(CellOffset point);

    /** The area the split point may be moved in. */
    public abstract CellRect getSplitBounds();

    /** The edge (0 left, 1 top, 2 right, 3 bottom) at x, y, or -1. */
    public abstract int edgeAt(int x, int y);

    /** Moves an edge of the view to x, y. */
    public abstract void moveEdge(int edge, int x, int y);

    // feedback drawn while dragging

    public abstract LayoutUtil getFeedbackCanvas();

    public abstract void releaseCanvas(LayoutUtil layout);

    public abstract void clearFeedback();
}
