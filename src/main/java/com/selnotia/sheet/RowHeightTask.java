/*
 * Lets the user change row heights by dragging a row header's edge with the mouse, and auto-fits
 * rows on double-click. hitTest finds the edge under the pointer and stores the target row, the
 * edge position, the row size and the grab offset in fields. onMouseDown, onMouseDrag, onMouseUp
 * and onDoubleClick all read those fields, so hitTest must run first. The drag moves a guide line.
 * Mouse up turns the pixel height into units of 1440 per inch and applies it to the target row, to
 * every selected entire-row range holding it, or as the default row height.
 */
package com.selnotia.sheet;

import com.selnotia.graphics.Canvas;
import com.selnotia.core.BookException;

class RowHeightTask extends BookHolder {
    
    /**
     * Half-width in pixels of the band around a row edge that counts as a hit, and the upward
     * shift given to the pointer before the pane lookup.
     */
    private static int padding = 4;
    /**
     * Pointer y minus the edge position at hit time; onMouseDrag subtracts it so the edge keeps
     * its distance from the pointer.
     */
    int offset;
    /**
     * Current pixel y of the dragged edge, where the guide line is drawn.
     */
    int anchorRow;
    /**
     * Pixel size of the target row at hit time, or 0 once hidden rows were skipped; onMouseUp adds
     * the drag distance to it.
     */
    int span;
    /**
     * Edge position at hit time; anchorRow - baseRow is the drag distance.
     */
    int baseRow;

    /**
     * Row whose height changes, or -1 when the gutter edge was hit, which makes onMouseUp set the
     * default height.
     */
    int targetRow;
    
    RowHeightTask(CellEditor mgr) {
        super(mgr, (short) 24, false);
    }
    
    @Override
    public boolean onDoubleClick() {
        DrawingContainer sheet = getOwner();
        try {
            // A row outside every selected entire-row range is fitted alone; otherwise all those
            // ranges are fitted, the same choice onMouseUp makes.
            if (isOutsideSelection()) {
                if (targetRow >= 0) {
                    // Fit the target row
                    sheet.autoFitRows(targetRow, 0, targetRow, 32767, true, false);
                }
            } else {
                RangeList rangeList = sheet.getSelectedRanges();
                // Fit the selected entire-row ranges
                for (int i = 0; i < rangeList.size(); i++) {
                    if (rangeList.get(i).isEntireRow()) {
                        sheet.autoFitRows(rangeList.get(i).getFirstRow(), 0, rangeList.get(i).getLastRow(), 32767, true, false);
                    }
                }
            }
        } catch (BookException ex) {
            // Errors are reported and the event still counts as handled.
            getOwner().reportError(ex);
        }
                
        return true;
    }
    
    @Override
    public boolean onMouseDown() {
        // Shows the guide at the edge found by hitTest; the drawGuide call in onMouseUp removes it
        // again.
        drawGuide();
        
        return true;
    }
                
    @Override
    public boolean hitTest() {
        // No edge can be grabbed while the overlay is being edited.
        if (editor.isOverlayActive() && editor.isOverlayEditing()) {
            return false;
        }
        DrawingContainer owner = getOwner();
        boolean clickOnRowHeaderResizeHandle = false;
        int mouseX = getMouseX();
        int mouseY = getMouseY();
        // Shift y by the padding so the handle is easier to hit
        int pane = owner.paneAt(mouseX, mouseY <= owner.getLayout(3, 127).rows.start + padding ? mouseY : mouseY - padding);
        if (pane >= 0) {
            PageLayout layout = owner.getLayout(pane, 127);
            ColumnBlock header = layout.header;
            if (!editor.isEditing() && mouseX >= header.start && mouseX <= header.end) {
                ColumnBlock rows = layout.rows;
                // Iterates the gutter and the rows.
                for (int i = -1; i < rows.count; i++) {
                    // Index -1 is the gutter, whose edge is rows.end and whose span is the whole
                    // row area.
                    if (i == -1) {
                        // Row gutter: all rows
                        targetRow = -1;
                        int end = rows.end;
                        baseRow = end;
                        anchorRow = end;
                        this.span = end - rows.start;
                    } else {
                        targetRow = rows.items[i].index;
                        anchorRow = baseRow = rows.items[i].position;
                        this.span = rows.items[i].getSize();
                    }
                    // Checks if the mouse is near the bottom edge.
                    offset = mouseY - anchorRow;
                    // The hit band is [-padding, padding], narrowed to half of this row and half
                    // of the next. With span 20 and a next row of 6: halfSpan is -9, so lower
                    // stays -4; halfNext is 2, so upper becomes 2; offsets -4..2 hit.
                    int lower = -padding;
                    int upper = padding;
                    int halfSpan = -(span / 2 - 1);
                    // The last row has no next row, so its upper bound stays at padding.
                    int halfNext = i != rows.count - 1 ? rows.items[i + 1].getSize() / 2 - 1 : upper;
                    if (halfSpan > lower) {
                        lower = halfSpan;
                    }
                    if (halfNext < upper) {
                        upper = halfNext;
                    }
                    if (offset >= lower && offset <= upper) {
                        // Move past the rows that are not visible below
                        while (offset > 0 && targetRow < rows.getLast() && targetRow >= rows.first && !rows.isVisible(targetRow + 1)) {
                            // Below the edge, each hidden row right after the target takes the
                            // drag instead, with span 0 so its height grows from zero.
                            ++targetRow;
                            span = 0;
                        }
                        return true;
                    }
                }
                // No edge matched, so this returns false.
                return clickOnRowHeaderResizeHandle;
            }
        }
        return clickOnRowHeaderResizeHandle;
    }
    
    public void drawGuide() {
        if (getOwner().getOptions().showsResizeGuide()) {
            Canvas canvas = getOwner().createCanvas();
            // A 1-pixel line across the width at anchorRow; drawing again at the same spot removes
            // it, so the calls must stay paired.
            canvas.fillRect(0, anchorRow, 32000, 1);
            getOwner().paintCanvas(canvas);
        }
    }
    
    @Override
    public boolean onMouseDrag() {
        // Moves the guide line with the mouse.
        if (!isCancelled() && getMouseY() != this.anchorRow + this.offset) {
            // Erase at the old position, move the edge with the pointer, then draw at the new
            // position.
            drawGuide();
            anchorRow = getMouseY() - offset;
            drawGuide();
            // Without a guide line the height is applied at once
            if (!getOwner().getOptions().showsResizeGuide()) {
                onMouseUp();
            }
        }
    
        return true;
    }
    
    @Override
    public boolean onMouseUp() {
        // Remove the guide line first
        drawGuide();        
        CellEditor editor = this.editor;
        DrawingContainer sheet = editor.owner;
        int pos = sheet.getActivePane();
        int dpi = sheet.getLayout(pos, 127).units.dpi;
        
        // Adjusts the row's height
        int total = this.span + (this.anchorRow - this.baseRow);
        
        // Rounds pixels to the nearest unit at 1440 per inch: 20 px at 96 dpi gives (28800 + 48) /
        // 96 = 300.
        int height = (total * 1440 + dpi / 2) / dpi;
        if (height > 28800) {
            height = 28800;
        }
        // A drag above the row's top edge makes total negative, which ends up as 0.
        if (height < 0) {
            height = 0;
        }
        // Selected ranges
        RangeList rangeList = sheet.getSelectedRanges();
        
        SheetGroupEditor selection = editor.getFormulaBuilder();
        if (targetRow != -1) {
            // The row counts as selected only inside an entire-row range, as in
            // isOutsideSelection.
            boolean outsideSelection = true;
            
            // Is the target row inside a selected entire-row range?
            for (int tempi = 0; tempi < rangeList.size(); tempi++) {
                if (rangeList.get(tempi).isEntireRow()) {
                    int firstRow = rangeList.get(tempi).getFirstRow();
                    int lastRow = rangeList.get(tempi).getLastRow();
                    if (firstRow <= targetRow && lastRow >= targetRow) {
                        outsideSelection = false;
                        break;
                    }
                }
            }
            
            try {
                if (editor.hasLockHolder()) {
                    // With a lock holder, a handle for the sheet is registered before any height
                    // changes.
                    editor.addHandle(ObjectHandle.linkedByIndex(sheet, 1073741917));
                }
                // Only the target row
                if (outsideSelection) {
                    selection.setRowHeights(targetRow, targetRow, height, false, false);
                } else {
                    // Every selected entire-row range
                    for (int tempi = 0; tempi < rangeList.size(); tempi++) {
                        if (rangeList.get(tempi).isEntireRow()) {
                            selection.setRowHeights(rangeList.get(tempi).getFirstRow(), rangeList.get(tempi).getLastRow(), height, false, false);
                        }
                    }
                }
            } catch (BookException ex) {
                getOwner().reportError(ex);
            }
        } else {
            // A gutter drag sets the sheet's default row height.
            selection.setDefaultRowHeight(height);
        }
        return true;
    }
    
    /**
     * True unless some entire-row selected range holds targetRow; other selected ranges are
     * ignored.
     */
    boolean isOutsideSelection() {
        boolean outside = true;

        DrawingContainer sheet = getOwner();
        RangeList rangeList = sheet.getSelectedRanges();
        for (int i = 0; i < rangeList.size(); i++) {
            if (rangeList.get(i).isEntireRow()) {
                int firstRow = rangeList.get(i).getFirstRow();
                int lastRow = rangeList.get(i).getLastRow();
                if (firstRow <= targetRow && lastRow >= targetRow) {
                    return false;
                }
            }
        }
        return outside;
    }    
}
