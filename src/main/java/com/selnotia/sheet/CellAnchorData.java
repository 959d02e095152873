package com.selnotia.sheet;

/**
 * The place of a cell anchor kept apart from the anchor (to copy it, or to make an anchor of it
 * on a sheet again): its corner cells, the offsets within them, and how it follows its cells.
 */
public class CellAnchorData implements com.selnotia.drawing.AnchorData {
	public final int row1, col1, row2, col2;
	public final short row1Offset, col1Offset, row2Offset, col2Offset;
	public final boolean moveWithCells, sizeWithCells;

	/** The place of anchor on sheet. */
	public CellAnchorData(ChartAnchor anchor, SheetImpl sheet) {
		row1 = anchor.getRow1();
		col1 = anchor.getCol1();
		row2 = anchor.getRow2();
		col2 = anchor.getCol2();
		row1Offset = anchor.row1Offset;
		col1Offset = anchor.col1Offset;
		row2Offset = anchor.row2Offset;
		col2Offset = anchor.col2Offset;
		moveWithCells = anchor.moveWithCells;
		sizeWithCells = anchor.sizeWithCells;
	}
}
