/*
 * Listens for sheet changes and repaints a combo drop button for a pivot owner. rangeMoved
 * forwards the destination cell to paint when its change code is nonzero. paint either submits a
 * new PivotFieldBase, sized through the shared buffer to the host's dimensions, to the host
 * canvas, or releases the button when permission 8192 is not granted.
 */
package com.selnotia.pivot;

import com.selnotia.graphics.Session;
import com.selnotia.sheet.ChangeListener;
import com.selnotia.sheet.ComboEditor;
import com.selnotia.sheet.ObjectFormat;
import com.selnotia.view.Renderer;

public class DrawHandler implements ChangeListener {

    final PivotOwner owner;
    final ComboEditor.DropButton target;
    final Session buffer;

    public DrawHandler(PivotOwner owner, ComboEditor.DropButton target) {
        this.buffer = new Session();
        this.owner = owner;
        this.target = target;
    }

    private boolean canPaint() {
        return target.owner.permissions.isAllowed(8192);
    }

    public void reset() {
    }

    /**
     * The cells under the button moved: the button is painted again where they went.
     */
    public void rangeMoved(com.selnotia.sheet.Workbook srcBook, int srcType, int srcSheetIndex, int srcSheetType, int srcVersion, int srcRow,
            int srcCol, com.selnotia.sheet.Workbook dstBook, int dstType, int dstSheetIndex, int dstSheetType, int dstVersion, int dstRow,
            int dstCol, int changed) {
        // Passes the destination column and then the row as paint's two arguments.
        if (changed != 0)
            paint(dstCol, dstRow);
    }

    public void paint(int chgEvent, int evt) {
        if (canPaint()) {
            target.pressed = false;
            if (target.host.getCanvas().isReady()) {
                Renderer.Canvas canvas = target.host.getCanvas();
                if (canvas.isReady()) {
                    // The one Session is reused for every paint and reset here to the host's
                    // current size.
                    buffer.set(0, 0, target.host.getSize().getWidth(), target.host.getSize().getHeight());
                    PivotFieldBase sb = new PivotFieldBase(target.host.getParent(), ObjectFormat.DEFAULT_FORMAT, ObjectFormat.ALTERNATE_FORMAT, chgEvent, evt, buffer);
                    sb.setOwner(owner);
                    canvas.submit(sb);
                }
            }
        } else {
            target.release();
        }
    }

}
