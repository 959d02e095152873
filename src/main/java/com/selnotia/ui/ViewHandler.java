package com.selnotia.ui;

import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Palette;
import com.selnotia.j.Layout;
import com.selnotia.view.ComponentBase;
import com.selnotia.view.InputState;

/**
 * The view a host paints until a sheet view is attached to it (ComponentBase.createDelegate): an
 * empty area in the background color, with no book behind it.
 */
public class ViewHandler implements Layout {
    protected final ComponentBase host;
    private boolean valid;

    public ViewHandler(ComponentBase host) {
        this.host = host;
    }

    public Sheet2 getGroup() {
        return null;
    }

    public Palette getPalette() {
        return null;
    }

    public void endTracking() {
        host.syncCursor();
    }

    public void onShown() {
        refresh();
    }

    public void onHidden() {
        valid = false;
    }

    public void onMoved() {
        refresh();
    }

    public void onResized() {
        invalidate();
        refresh();
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public void paint(Canvas canvas, int x, int y, int width, int height) {
        canvas.setColor(1);
        canvas.fillRect(x, y, width, height);
        valid = true;
    }

    public void paintForeground(Canvas canvas, int x, int y, int width, int height) {
        if (!valid)
            paint(canvas, x, y, width, height);
    }

    public void refresh() {
        host.scheduleRepaint();
    }

    /** The empty view does not scroll; the host is only repainted. */
    public void scrollTo(InputState state, int x, int y) {
        refresh();
    }

    public String getToolTipText(int x, int y) {
        return null;
    }
}
