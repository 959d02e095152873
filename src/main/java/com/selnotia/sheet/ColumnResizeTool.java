/*
 * Resizes sheet columns by dragging the boundary between column headers. hitTest finds the
 * boundary near the pointer and records column, origin, position, width and offset in fields, so
 * it must run before the other handlers. onPress and onMove then move a preview line. onRelease
 * converts the dragged width into a stored width and applies it to the column, or to every valid
 * selected range when the column lies in a selection. handleDrag auto-fits instead, using the same
 * single-column or selection rule. A column of -1 marks the header's own edge, which onRelease
 * passes to hideRows.
 */
package com.selnotia.sheet;

import com.selnotia.graphics.Canvas;
import com.selnotia.core.BookException;

/**
 * Handler for resizing columns
 */
class ColumnResizeTool extends BookHolder {
    /**
     * Half-width in pixels of the zone around a boundary that counts as a hit.
     */
    private static int hitSlop = 4;

    /**
     * Set by hitTest: origin is the boundary's starting x, position its current x, offset the
     * pointer's distance from it, width the column width before dragging, and column the index or
     * -1.
     */
    int origin, position, offset, width, column;

    ColumnResizeTool(CellEditor editor) {
        super(editor, (short) 25, false);
    }

    //fit the column under the pointer, or all selected columns
    @Override
    public boolean handleDrag() {
        final DrawingContainer container = getContainer();
        RangeList selectedRanges = container.getSelectedRanges();
        try {
            if (isNotInSelection()) {
                if (column >= 0) {
                    // Rows from 0 to a fixed upper limit are passed, so only the column range
                    // differs between the two branches.
                    container.autoFit(0, column, 1073741823, column, true);
                }
            } else {
                for (int i = 0; i < selectedRanges.size(); i++) {
                    if (selectedRanges.get(i).isValid()) {
                        container.autoFit(0, selectedRanges.get(i).getFirstCol(), 1073741823, selectedRanges.get(i).getLastCol(), true);
                    }
                }
            }
        } catch (BookException e) {
            container.reportError(e);
        }
        return true;
    }

    @Override
    public boolean hitTest() {
        // Gives no hit while the editor is both active and pending.
        if (editor.isActive() && editor.isPending()) {
            return false;
        }
        final DrawingContainer container = getContainer();
        container.getSelectedRanges();
        boolean hit = false;
        CellEditor cellEditor = editor;
        int x = getX();

        //Define point width
        HeaderBlock top = container.getBlock(3, 127).columns;
        int shift = hitSlop;
        // Near the left edge of the column header the slop shift is dropped, so the x used to find
        // the cell block is not pushed left past the header start.
        if (x <= top.start + hitSlop)//left header
        {
            shift = 0;
        }
        int posx = x - shift;
        int y = getY();
        int cellIndex = container.getCellIndexAt(posx, y);
        if (cellIndex >= 0) {
            HeaderBlock rows = container.getBlock(cellIndex, 127).rows;
            // A hit is possible only for points inside the block's row band, and only when no cell
            // is being edited.
            if (cellEditor.isEditing() || y < rows.start || y > rows.end) {
                return hit;
            }

            HeaderBlock cols = container.getBlock(cellIndex, 0).columns;
            // The loop starts at -1 to test the header's own right edge, cols.end, before each
            // column's boundary at its position.
            for (int c = -1; c < cols.count; ++c) {
                if (c == -1) {
                    column = -1;
                    position = origin = cols.end;
                    width = origin - cols.start;
                } else {
                    column = cols.items[c].index;
                    position = origin = cols.items[c].position;
                    width = cols.items[c].getSize();
                }
                offset = x - position;
                int wmin = -hitSlop;
                int wmax = hitSlop;
                // The hit zone is -4..4 pixels around the boundary, narrowed to just under half of
                // each adjacent width. Example: width 6 gives wlim -2, so a pointer 3 pixels left
                // of the boundary misses; a next column 20 wide gives wlim2 9, so the right limit
                // stays 4.
                int wlim = -(width / 2 - 1);
                int wlim2 = (c != cols.count - 1) ? (cols.items[c + 1].getSize() / 2 - 1) : wmax;
                if (wlim > wmin) {
                    wmin = wlim;
                }
                if (wlim2 < wmax) {
                    wmax = wlim2;
                }
                if (offset >= wmin && offset <= wmax) {
                    // Right of the boundary, column steps onto the hidden columns that follow,
                    // stopping before the next visible one or at 32767, and width becomes 0 so the
                    // drag starts from zero.
                    while (offset > 0 && column < 32767 && (column >= cols.firstIndex && !cols.isVisible(column + 1))) {
                        ++column;
                        width = 0;
                    }
                    return true;
                }
            }
        }

        return hit;
    }

    @Override
    public boolean onPress() {
        updatePreview();
        return true;
    }

    @Override
    public boolean onMove() {
        // Ignored when canceled or when the pointer has not moved. updatePreview runs once for the
        // old line and once for the new one. Without previewing, the width is applied on every
        // move through onRelease.
        if (!isCanceled() && getX() != position + offset) {
            updatePreview();
            position = getX() - offset;
            updatePreview();

            if (!getContainer().getSession().isPreviewing())
                onRelease();
        }

        return true;
    }

    @Override
    public boolean onRelease() {
        final DrawingContainer container = getContainer();
        final CellEditor cellEditor = editor;
        RangeList selectedRanges = container.getSelectedRanges();

        updatePreview();

        // The pixel width is width plus the drag distance. Metric books convert it through the
        // unit scale, correct for zoom and round. Otherwise it becomes 256 units per unit width,
        // rounded. Example: width 64 dragged by 8 with unit width 8 gives (72*256+4)/8 = 2304.
        int phys;
        if (container.getDisplayBook().usesMetric()) {
            int scale = container.getDisplayBook().getUnitScale();
            phys = (int) ((((width + (position - origin)) * 1440 + scale / 2) / scale) * (100d / container.getOptions().getZoom()) + .5);
        } else {
            int scale = container.getSheet().getUnitWidth(container.getOptions());
            phys = ((width + (position - origin)) * 256 + scale / 2) / scale;
        }

        // Clamped to 0..65280, so a drag past the column's left edge gives zero.
        if (phys > 65280) {
            phys = 65280;
        } else if (phys < 0) {
            phys = 0;
        }

        SheetGroupEditor group = cellEditor.getFormulaBuilder();
        if (column == -1) {
            group.hideRows(phys);
        } else {
            if (container.getOptions().isHalfScale()) {
                // Halving applies only to columns; the -1 case receives the unhalved value.
                phys /= 2;
            }

            try {
                ObjectHandle oldHandle = null;

                // When the editor needs a handle, one is taken before the width change and
                // restored after it.
                if (cellEditor.needsHandle()) {
                    oldHandle = ObjectHandle.linkedByIndex(container, 1073741918);
                }

                if (isNotInSelection()) {

                    group.setColumnWidth(column, column, phys, false);
                } else {
                    for (int i = 0; i < selectedRanges.size(); i++) {
                        if (selectedRanges.get(i).isValid()) {
                            group.setColumnWidth(selectedRanges.get(i).getFirstCol(), selectedRanges.get(i).getLastCol(), phys, false);
                        }
                    }
                }

                if (oldHandle != null) {
                    cellEditor.restoreHandle(oldHandle);
                }
            } catch (BookException e) {
                container.reportError(e);
            }
        }


        return true;
    }

    void updatePreview() {
        if (getContainer().getSession().isPreviewing()) {
            Canvas canvas = getContainer().getCanvas();
            // Draws a one-pixel-wide vertical line at the current position, and only while the
            // session is previewing.
            canvas.drawLine(position, 0, 1, 32000);
            getContainer().renderCanvas(canvas);
        }
    }

    /**
     * True when no valid selected range covers column, which includes having no ranges at all;
     * callers then act on column alone.
     */
    boolean isNotInSelection() {
        int startCol;
        int endCol;
        RangeList selectedRanges = getContainer().getSelectedRanges();
        boolean valid = true;

        for (int i = 0; i < selectedRanges.size(); i++) {
            if (selectedRanges.get(i).isValid()) {
                startCol = selectedRanges.get(i).getFirstCol();
                endCol = selectedRanges.get(i).getLastCol();
                if (startCol <= column && endCol >= column) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }
}
