package com.selnotia.j;

import com.selnotia.format.ColorRecord;

/**
 * The borders of one cell format as a range format reads and writes them: a line style and a
 * color for each side and for the diagonal, and the directions the diagonal runs in.
 */
public class CellBorders {
	public int topStyle, leftStyle, bottomStyle, rightStyle, diagonalStyle;
	public ColorRecord topColor = new ColorRecord(true), leftColor = new ColorRecord(true),
			bottomColor = new ColorRecord(true), rightColor = new ColorRecord(true),
			diagonalColor = new ColorRecord(true);
	public boolean diagonalDown, diagonalUp;

	/** The borders of a cell format of the model. */
	public void read(com.selnotia.draw.BorderSet b) {
		topStyle = b.topStyle;
		leftStyle = b.leftStyle;
		bottomStyle = b.bottomStyle;
		rightStyle = b.rightStyle;
		diagonalStyle = b.diagStyle;
		topColor = CellFormat.record(b.topColor);
		leftColor = CellFormat.record(b.leftColor);
		bottomColor = CellFormat.record(b.bottomColor);
		rightColor = CellFormat.record(b.rightColor);
		diagonalColor = CellFormat.record(b.diagColor);
		diagonalDown = b.diagDown;
		diagonalUp = b.diagUp;
	}

	/** Writes the borders into a cell format of the model. */
	public void write(com.selnotia.draw.BorderSet b) {
		b.set(leftStyle, rightStyle, topStyle, bottomStyle, diagonalStyle, new ColorRecord(leftColor),
				new ColorRecord(rightColor), new ColorRecord(topColor), new ColorRecord(bottomColor),
				new ColorRecord(diagonalColor), diagonalDown, diagonalUp);
	}
}
