package com.selnotia.j;

import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Palette;
import com.selnotia.view.InputState;

/**
 * The view that a view host (ComponentBase) paints and keeps in step with its component: the
 * sheet view of a book, or the host's own delegate until one is attached.
 */
public interface Layout {
    /** The shared book state the host locks while it paints or handles input. */
    Sheet2 getGroup();

    Palette getPalette();

    /** Ends a mouse tracking (a drag) when the button is released. */
    void endTracking();

    void onShown();

    void onHidden();

    void onMoved();

    void onResized();

    /** Marks the layout of the view as out of date. */
    void invalidate();

    void paint(Canvas canvas, int x, int y, int width, int height);

    void paintForeground(Canvas canvas, int x, int y, int width, int height);

    void refresh();

    /** Scrolls so that the point x, y of a drag in the given state comes into view. */
    void scrollTo(InputState state, int x, int y);

    /** The tool tip for the point x, y of the view, or null. */
    String getToolTipText(int x, int y);
}
