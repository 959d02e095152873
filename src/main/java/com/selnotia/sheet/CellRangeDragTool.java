/*
 * Turns a mouse press on a sheet pane into either a drag of the existing selection or a new
 * selection, then follows the pointer until release. onPress resolves the pressed cell into point.
 * For a header press it widens tracker to whole rows or columns. It records in hit which kind of
 * drag, if any, the superclass should run, and in clicked a press on a cell inside the selection.
 * onUpdate relocates a copy of the active cell using the fixedX and fixedY flags that onPress
 * chose, and onRelease turns an undragged click on clicked into a single-cell selection before
 * clearing hit.
 */
package com.selnotia.sheet;

import com.selnotia.sheet.ChartObject;
import com.selnotia.view.ObjectHandler;

public class CellRangeDragTool extends CellDragFillTool {

	@Override
	public boolean onPress() {
		// Both fields are cleared first so that a press ending without a drag target keeps nothing
		// from the previous gesture.
		hit = null;
		clicked = null;
		DrawingContainer sr = (DrawingContainer) getComponent();
		CellEditor editor = sr.getEditor();
	    boolean selchart = (sr.getSelectionModel().getSelectedObject() instanceof ChartObject);
	    press:
	    if (!editor.isObjectEditing() || !selchart) {
			sr.requestFocus();
			RangeSelection r = sr.getSelection();
			int x = x(), y = y();
			int box = sr.paneAt(x, y);
			// A negative pane index means the pointer is outside every pane, so nothing is
			// selected.
			if (box >= 0) {
			    sr.initPoint(box, point);
			    PageLayout lyt = sr.getLayout(box,
                        127);

			    // Both axes start fixed, and a press in a header band clears the flag for the axis
			    // that band spans.
			    fixedX = true;
			    fixedY = true;
				// Only a plain cell selection with at least one area is tested for a drag of the
				// selection itself.
				if (sr.getSelectionModel().isCellSelection()
						&& r.getMode() == 0 && r.getCount()>0) {
					// col stays -1 for a press in the column band and row stays -1 for a press
					// above rows.end, so the loop below can tell a cell press from a header press.
					int col = -1;
					if (x>=lyt.bounds.left && x < lyt.cols.end) {
						// start drag a grid column
					} else if (lyt.cols.locate(x, point, false)) {
						col = point.getCol();
					} else {
						break press;
					}
					int row = -1;
					if (y>=lyt.rows.end) {
						// start drag a grid row
						if (lyt.rows.locate(y, point, false)) {
							row = point.getRow();
						} else {
							break press;
						}
					}
					// check hit any part of selection
					for (int i = 0; i < r.getCount(); i++) {
						RangeArea area = r.getArea(i);
						boolean selRow = area.isFullRow();
						boolean selColumn = area.isFullColumn();
						// When both coordinates are known the press is on a cell, and the first
						// area containing it decides the kind: a full-row area gives ROWS, and one
						// that is both full-row and full-column gives CELLS.
						if (col > -1 && row > -1) {
							if (col>=area.getFirstCol() && col<=area.getLastCol()
								&& row>=area.getFirstRow() && row<=area.getLastRow()) {
								if (selRow && selColumn) {
									hit = ObjectFormat.CELLS; // whole sheet
								} else if (selRow) {
									hit = ObjectFormat.ROWS; // row obj
								} else if (selColumn) {
									hit = ObjectFormat.COLUMNS; // column obj
								} else {
									if (sr.hasSelectedObject() && sr.getObjectSelection().getPicture() != null){
										hit = ObjectFormat.PICTURE;  // drag picture
									}else{
										hit = ObjectFormat.CELLS; // cell range
									}
								}
								break;
							}
						} else {
							// A header press hits only an area spanning whole rows or whole
							// columns that covers the pressed row or column.
							if (selRow && row>=area.getFirstRow() && row<=area.getLastRow()) {
								hit = ObjectFormat.ROWS;  // row obj
								break;
							}
							if (selColumn && col>=area.getFirstCol() && col<=area.getLastCol()) {
								hit = ObjectFormat.COLUMNS;  // column obj
								break;
							}
						}
					}
					if (hit != null) {
						sr.getSelectionModel().setActive(false);
						// A press on a cell without Ctrl is remembered so that onRelease can
						// select that cell if the release lands on it; a Ctrl press or a header
						// press remembers nothing.
						clicked = row > -1 && col > -1 && !isControlDown() ? point.copy() : null;
						break press;
					}
				}
				// In the column band, tracker spans columns 0 through 0x7fff and point starts at
				// the first visible column; otherwise tracker is the single located column.
				if (x>=lyt.bounds.left && x<lyt.cols.end) {
					tracker.setCols(0, 0x7fff);
					point.setCol(lyt.cols.firstVisible());
					fixedX = false;
				} else if (lyt.cols.locate(x, point, false)) {
					tracker.setCol(point.getCol());
				}else{
					break press;
				}
				// Rows follow the same rule, with a span of 0 through 0x3fffffff.
				if (y<lyt.rows.end) {
					tracker.setRows(0, 0x3fffffff);
					point.setRow(lyt.rows.firstVisible());
					fixedY = false;
				} else if (lyt.rows.locate(y, point, false)) {
					tracker.setRow(point.getRow());
				}else{
					break press;
				}
				// show dragging markers when press
				if (DrawingContainer.isRefEditMode()) {
				    sr.fireRangeChange(
				            tracker.getFirstRow(), tracker.getFirstCol(),
				            tracker.getLastRow(), tracker.getLastCol(),
				            point.getRow(), point.getCol(),
				            point.getRow(), point.getCol(),
				            false
				            );
				} else {
				        boolean selRow = tracker.isFullRow();
				        boolean selColumn = tracker.isFullColumn();
				        // Shift+Ctrl on a header selects whole rows, whole columns or the whole
				        // sheet, according to the tracker's shape, and sends no range event.
				        if (isShiftDown() && isControlDown() && (selRow || selColumn)) {
				            // compress intersection range
				            if (selRow) {
				                if (selColumn) {
				                    r.selectSheet(true);
				                } else {
				                    r.selectRows(true);
				                }
				            } else {
				                r.selectColumns(true);
				            }
				        } else {
				            boolean notify = true;
				            // With existing areas, Ctrl adds an area at the tracker's first cell
				            // sized to tracker, and Shift resizes the last area and extends it
				            // from the anchor to point; both edit the selection directly, so
				            // notify goes false.
				            if (isShiftDown() || isControlDown()) {
				                if (r.getCount() > 0) {
				                    notify = false;
				                    if (isControlDown()) {
				                        r.addRange(tracker
				                                .getFirstRow(), tracker
				                                .getFirstCol());
				                        r.setLast(tracker); // a header's whole column or row
				                    } else {
				                        r.setLast(tracker);
				                        r.extendTo(point.getRow(),
				                                point.getCol(),
				                                r.getAnchor());
				                    }
				                }
				            } else if (r.getCount() != 1) {
				                r.clear();
				            }
				            if (notify) {
		                        sr.fireRangeChange(
		                		        tracker.getFirstRow(), tracker.getFirstCol(),
		                		        tracker.getLastRow(), tracker.getLastCol(),
		                                point.getRow(), point.getCol(),
		                                point.getRow(), point.getCol(),
		                                true
		                                );
				            }
				        }
				// With dragging enabled, the new selection becomes the drag target: several areas
				// count as CELLS, and an empty selection leaves hit null.
				if (isDragEnabled()) {
					if ((selRow && selColumn) || r.getCount() > 1) {
						hit = ObjectFormat.CELLS; // whole sheet
					} else if (selRow) {
						hit = ObjectFormat.ROWS; // row obj
					} else if (selColumn) {
						hit = ObjectFormat.COLUMNS; // column obj
					} else if (r.getCount() > 0) {
					    if (sr.hasSelectedObject() && sr.getObjectSelection().getPicture() != null){
					        hit = ObjectFormat.PICTURE;  // drag picture or other
					    }else{
					        hit = ObjectFormat.CELLS; // cell range
					    }
					} else {
						hit = null;
					}
				}
				}}}
		
		// Only a press that found a drag target passes on to the superclass's press handling; the
		// press is reported as handled either way.
		if (hit != null) {
			super.onPress();
		}
		return true;
	}

	@Override
	public boolean onRelease() {
		boolean ret = super.onRelease();
		// a press on a cell inside the selection that was not dragged off it selects the cell (with Shift, extends the selection
		// to it), as a press elsewhere does
		DrawingContainer sr = (DrawingContainer) getComponent();
		int box = sr.paneAt(x(), y());
		CellPoint at = new CellPoint();
		if (clicked != null && box >= 0) {
			sr.getLayout(box, 127).locate(x(), y(), at, false, false);
			// With Shift, the range runs from the selection anchor and keeps the current active
			// cell; without Shift, both ends are the released cell.
			CellPosition from = isShiftDown() ? sr.getSelection().getAnchor() : at;
			CellPosition active = isShiftDown() ? new CellPosition(sr.getActiveRow(), sr.getActiveCol()) : at;
			// The click counts only when released on the very cell that was pressed; for example,
			// a press at row 3, column 2 and a release at row 3, column 5 selects nothing here.
			if (at.getRow() == clicked.getRow() && at.getCol() == clicked.getCol())
				sr.fireRangeChange(from.getRow(), from.getCol(), at.getRow(), at.getCol(), active.getRow(), active.getCol(), from.getRow(), from.getCol(), true);
		}
		// hit is cleared for the next gesture, while clicked is reset by the next onPress.
		hit = null;
		return ret;
	}

	@Override
	protected ObjectHandler createHandler(
			ObjectHandler.Edge edge) {
		// The handler is given the container's current selection.
		return new ObjectFormat(this, edge, getContainer().getSelection());
	}

	@Override
	public boolean onUpdate() {
	    DrawingContainer sr = (DrawingContainer) getComponent();
	    RangeSelection r = sr.getSelection();
	    boolean selchart = (sr.getSelectionModel().getSelectedObject() instanceof ChartObject);
	    CellEditor editor = this.owner;
	    // No tracking happens while the editor is locked, a chart object is being edited, nothing
	    // is selected or references are being edited.
	    if (editor.isLocked() || (editor.isObjectEditing() && selchart)) {
	        return true;
	    }
		if (r.getCount() == 0
				|| DrawingContainer.isRefEditMode()) {
			return true;
		}
		// locate writes into a copy, so the selection's own active cell is not changed here.
		CellPoint c = r.activeCell.copy();
		int x = x();
		int y = y();
		// nearestPane is used rather than paneAt, so a pointer outside all panes still yields a
		// pane to locate against.
		int box = sr.nearestPane(x, y);
		PageLayout lyt = sr.getLayout(box,
                127);
		lyt.locate(x, y, c,
		        fixedY, fixedX);
		this.owner
				.showCell(c.getRow(), c.getCol(), true);
		return true;
	}

	@Override
	public boolean onHover() {
		if (!super.onHover()) {
			return false;
		}
        DrawingContainer sr = (DrawingContainer) getComponent();
		int x = x();
		int y = y();
		int box = sr.paneAt(x, y);
		if (box >= 0) {
            PageLayout lyt = sr.getLayout(box,
                    127);
            // Left of cols.limit and below rows.limit gives 26, and right of it and at or above
            // rows.limit gives 27; every other spot, and any spot while Shift and Ctrl are both
            // down, gives 22, the id the package constructor passes.
            if (x <= lyt.cols.limit) {
				setHandle((y > lyt.rows.limit && (!isShiftDown() || !isControlDown())) ? (short) 26 : (short) 22);
			}else{
			    setHandle((y <= lyt.rows.limit && (!isShiftDown() || !isControlDown())) ? (short) 27 : (short) 22);
			}
		}
		return true;
	}

	CellRangeDragTool(CellEditor s) {
		super(s, (short) 22, true);
	}

    public CellRangeDragTool(CellEditor r, short id,
			boolean allowed) {
		super(r, id, allowed);
	}
	/**
	 * tracker and point are reused by every press; point is filled by initPoint and locate.
	 */
	CellSpan tracker = new CellSpan();
	CellPoint point = new CellPoint();
	/** The cell of a press inside the selection (which takes it as the start of a drag of the selection); null for another press. */
	CellPoint clicked;

}
