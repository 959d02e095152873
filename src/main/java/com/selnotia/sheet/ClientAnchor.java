package com.selnotia.sheet;

/**
 * The anchor of an object given by the cells of its corners, as rows and columns with fractions:
 * the fraction of a column is kept in 1024ths of its width, that of a row in 256ths of its height.
 */
public class ClientAnchor extends ChartAnchor {

	public ClientAnchor() {
	}

	/** The object lies from row1, col1 to row2, col2 (fractions within the cells). */
	public void setBounds(double row1, double col1, double row2, double col2) {
		setRow1((int) Math.floor(row1));
		row1Offset = (short) Math.round((row1 - Math.floor(row1)) * 256);
		setCol1((int) Math.floor(col1));
		col1Offset = (short) Math.round((col1 - Math.floor(col1)) * 1024);
		setRow2((int) Math.floor(row2));
		row2Offset = (short) Math.round((row2 - Math.floor(row2)) * 256);
		setCol2((int) Math.floor(col2));
		col2Offset = (short) Math.round((col2 - Math.floor(col2)) * 1024);
	}
}
