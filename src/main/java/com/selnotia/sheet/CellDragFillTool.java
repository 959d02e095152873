/*
 * Reacts to a drag on the sheet grid. It locates the cell or header under the pointer and makes
 * that block active. Then it either stores new header text, obtained through the session's text
 * evaluation, via the editor's formula builder, or starts in-place cell editing. Which path runs
 * depends on two sheet options, whether the pointer lies inside the laid-out extent, and whether
 * it falls in a header band. Protection is checked before any header text changes. On release the
 * editor's array formula is applied, and any failure goes to the container's error reporting.
 */
package com.selnotia.sheet;

import com.selnotia.core.BookException;

/**
 * Handles clicks on the sheet headers
 */
class CellDragFillTool extends BookHolder {

    @Override
    public boolean handleDrag() {
        // Starts at -1,-1, so after locate fills it a negative column and row mean no column or
        // row header was hit, which selects the top-left text below.
        CellPosition ref = new CellPosition(-1, -1);

        final DrawingContainer container = getContainer();
        final CellEditor cellEditor = container.getEditor();
        SheetOptions options = container.getOptions();
        int x = getX();
        final int y = getY();
        final int cellIndex = container.getCellIndexAt(x, y);
        if (cellIndex >= 0) {
            PageLayout layout = container.getBlock(cellIndex, 127);
            SheetModel sheet = container.getSheet();
            layout.locate(x, y, ref, false, false);

            // withinCells limits both branches to points no farther right or down than the
            // laid-out extents; onRows tests x against the columns band and onColumns tests y
            // against the rows band, and either one routes the drag to header text.
            boolean withinCells = x <= layout.columns.extent && y <= layout.rows.extent;
            boolean onRows = x >= layout.columns.start && x < layout.columns.end;
            boolean onColumns = y >= layout.rows.start && y < layout.rows.end;

            //activate current cursor
            if (withinCells) {
                container.selectBlock(cellIndex);
            }

            //clicked on a row or column header
            if (options.isDragFillEnabled() && (onRows | onColumns) && withinCells) {
                //check current row/col access
                if (!sheet.isAllowed(onColumns ? 16 : 8)) {
                    // The permission asked for depends on whether onColumns is set; a refusal is
                    // reported rather than thrown, so the method still returns true.
                    container.reportError(new ProtectionException(ProtectionException.PROTECTED));
                } else {
                    try {
                        ObjectTypeRegistry registry = ObjectTypeRegistry.create(container.getDrawingBook(), container.getSession().getNameRegistry());
                        // The current text passed in is picked by priority: the column header text
                        // when ref has a column, else the row header text when it has a row, else
                        // the top-left text.
                        String text = container.getSession().evaluateText(registry.getConstant(1073741886), (ref.getCol() > -1 ? sheet.getColText(ref.getCol()) : (ref.getRow() > -1 ? sheet.getRowText(ref.getRow()) : sheet.getTopLeftText())), 4, 50, -1, -1);
                        //set header text
                        if (text != null) {
                            // A null result leaves the header untouched, while an empty string is
                            // changed to null, so an empty answer reaches the setter as null.
                            if (text.length() == 0) {
                                text = null;
                            }
                            SheetGroupEditor group = cellEditor.getFormulaBuilder();
                            if (ref.getCol() > -1) {
                                group.setColumnText(ref.getCol(), text);
                            } else if (ref.getRow() > -1) {
                                group.setRowText(ref.getRow(), text);
                            } else {
                                group.setTopLeftText(text);
                            }
                        }
                    } catch (BookException e) {
                        container.reportError(e);
                    }
                }
                //otherwise begin editing
            } else if (options.isClickEditEnabled() && withinCells && !onRows && !onColumns) {
                // Editing starts only for a point inside the extent that lies in neither header
                // band, and only when click editing is enabled.
                cellEditor.beginEdit(false, true, false, 0, null);
            }
        }

        // Reports the drag as handled in every case, including when no cell block is under the
        // pointer.
        return true;
    }

    @Override
    public boolean onRelease() {
        try {
            // OutOfMemoryError is turned into a BookException with code 3 so it reaches the same
            // error reporting as other failures; either failure returns false.
            editor.applyArrayFormula(true);
        } catch (OutOfMemoryError e) {
            getContainer().reportError(new BookException((short) 3));
            return false;
        } catch (BookException e) {
            getContainer().reportError(e);
            return false;
        }
        return true;
    }

    CellDragFillTool(CellEditor editor, boolean tentative) {
        this(editor, (short) 0, tentative);
    }

    CellDragFillTool(CellEditor editor, short cursor, boolean tentative) {
        super(editor, cursor, tentative);
    }
}
